// Stand-in for LivePerson (com.liveperson.messaging.sdk.api) of the LivePerson messaging SDK, a
// chat service not served here: initialize keeps the brand and app ids and reports success to the
// callback on the main thread; showConversation opens ConversationActivity, a plain stand-in
// screen; registerLPPusher keeps the push token.
package com.liveperson.messaging.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.liveperson.infra.ConversationViewParams;
import com.liveperson.infra.InitLivePersonProperties;
import com.liveperson.infra.auth.LPAuthenticationParams;

/** Static entry of the messaging SDK. */
public final class LivePerson {
    /** Action of the broadcast carrying the number of unread messages. */
    public static final String ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_ACTION = "ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_ACTION";
    /** Int extra of that broadcast: the number of unread messages. */
    public static final String ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_EXTRA = "ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_EXTRA";

    private static String brandId;
    private static String appId;
    private static String pushToken;

    private LivePerson() {
    }

    /** Keeps the ids and reports success to the properties' callback, posted to the main thread. */
    public static void initialize(Context context, InitLivePersonProperties properties) {
        synchronized (LivePerson.class) {
            brandId = properties.getBrandId();
            appId = properties.getAppId();
        }
        new Handler(Looper.getMainLooper()).post(() -> properties.getInitCallBack().onInitSucceed());
    }

    /** Opens the conversation screen of the initialised brand. */
    public static void showConversation(Activity activity, LPAuthenticationParams authParams,
                                        ConversationViewParams params) {
        Intent intent = new Intent(activity, ConversationActivity.class);
        synchronized (LivePerson.class) {
            intent.putExtra(ConversationActivity.EXTRA_BRAND_ID, brandId);
        }
        activity.startActivity(intent);
    }

    /** Keeps the push token the brand's pushes are sent to. */
    public static synchronized void registerLPPusher(String brandId, String appId, String token) {
        pushToken = token;
    }
}
