package com.minolio.ecommerce.events

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object EventManager {
    /**
     * Logs [event] to Firebase Analytics, each metadata entry as a string parameter.
     */
    fun sendEvent(context: Context, event: Event) {
        val params = Bundle()
        event.metadata?.forEach { (key, value) -> params.putString(key, value) }
        FirebaseAnalytics.getInstance(context).logEvent(event.name, params)
    }
}
