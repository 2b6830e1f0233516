// Stand-in for the conversation screen of the LivePerson messaging SDK (a chat service not served
// here): a plain screen naming the brand. Showing the conversation marks its messages read, so it
// broadcasts an unread count of 0 to the app.
package com.liveperson.messaging.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** The conversation with the brand given in {@code EXTRA_BRAND_ID}. */
public class ConversationActivity extends Activity {
    static final String EXTRA_BRAND_ID = "brand_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Conversation with " + getIntent().getStringExtra(EXTRA_BRAND_ID));
        setContentView(text);

        Intent unread = new Intent(LivePerson.ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_ACTION);
        unread.setPackage(getPackageName());
        unread.putExtra(LivePerson.ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_EXTRA, 0);
        sendBroadcast(unread);
    }
}
