package com.minolio.ecommerce.gemini.networking.common

import android.util.Log
import io.sentry.SentryLevel

/**
 * Logs the networking layer's and the sign-in screens' lines and events to the Android log, each
 * with its category and metadata.
 */
object GeminiLogger {
    private const val TAG = "Gemini"

    fun i(message: String, metadata: Map<String, String>?, category: LogCategory) {
        Log.i(TAG, line(message, metadata, category))
    }

    fun w(message: String, metadata: Map<String, String>?, category: LogCategory) {
        Log.w(TAG, line(message, metadata, category))
    }

    fun e(message: String, metadata: Map<String, String>?, category: LogCategory) {
        Log.e(TAG, line(message, metadata, category))
    }

    /**
     * An event worth reporting, logged at the priority matching [level].
     */
    fun sendEvent(message: String, level: SentryLevel) {
        val priority = when (level) {
            SentryLevel.DEBUG -> Log.DEBUG
            SentryLevel.INFO -> Log.INFO
            SentryLevel.WARNING -> Log.WARN
            SentryLevel.ERROR, SentryLevel.FATAL -> Log.ERROR
        }
        Log.println(priority, TAG, "event: $message")
    }

    private fun line(message: String, metadata: Map<String, String>?, category: LogCategory) =
        "[$category] $message" + (metadata?.let { " $it" } ?: "")
}
