/*
 * Registers this device's Firebase instance token with LivePerson push, for the configured account
 * and this app's package, on each start command.
 */
package com.minolio.ecommerce.notifications.livePerson

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.firebase.iid.FirebaseInstanceId
import com.liveperson.messaging.sdk.api.LivePerson
import com.minolio.ecommerce.ui.liveperson.LivePersonConfig

/**
 * Registers this device's Firebase token with LivePerson push, then stops itself.
 */
class FirebaseRegistrationIntentService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stopping on completion, not success, ends the service even when the token fetch fails.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener { LivePerson.registerLPPusher(LivePersonConfig.accountID, packageName, it.token) }
            .addOnCompleteListener { stopSelf(startId) }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
