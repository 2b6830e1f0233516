/*
 * Forwards the Firebase instance ID token to OneSignal as a tag named "Firebase" whenever a token
 * lookup succeeds.
 */
package com.minolio.ecommerce

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import com.onesignal.OneSignal

internal object InitialiseLibsTokenListener :
    OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(resultToken: InstanceIdResult) {
        OneSignal.sendTag("Firebase", resultToken.token)
    }
}
