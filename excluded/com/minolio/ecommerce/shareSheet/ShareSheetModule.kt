/*
 * Opens the system share sheet for a plain-text message and resolves the JS promise once with an
 * action and an optional activity type. Each share gets a fresh id that is sent out in a
 * package-restricted broadcast PendingIntent, and the receiver ignores broadcasts whose id is
 * stale. A host pause followed by a resume starts a short timer that resolves as dismissed unless
 * a target broadcast arrives first. All settling goes through settle, which clears the pending
 * promise, so each promise resolves at most once.
 */
package com.minolio.ecommerce.shareSheet

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.chooser.ChooserResult
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil

// Opens the system share sheet and resolves with the chosen target, or as dismissed.
// The target-chosen broadcast is registered on the application context, not exported,
// and its PendingIntent is restricted to this package.
class ShareSheetModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    LifecycleEventListener {

    override fun getName(): String = "ShareSheetModule"

    /**
     * Prefixed with the package name so that the action is specific to this app.
     */
    private val targetChosenAction = "${reactContext.packageName}.SHARE_TARGET_CHOSEN"
    private var pendingShare: Promise? = null
    /**
     * Starts at 0 and is incremented before every share, so the first share uses id 1. Broadcasts
     * without the extra read as NO_SHARE_ID (-1) and never match.
     */
    private var pendingShareId: Int = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    // Set once the host pauses while a share is pending; only a resume after such a
    // pause is treated as the share sheet being dismissed.
    private var hasPausedForShare = false

    /**
     * A single shared instance, so settle can cancel a queued dismissal by reference.
     */
    private val settleDismissed = Runnable { settle("dismissedAction", null) }

    private val targetChosenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Drops a late broadcast from an earlier share. For example, if share 2 is open, a
            // broadcast carrying id 1 is ignored.
            if (intent.getIntExtra(EXTRA_SHARE_ID, NO_SHARE_ID) != pendingShareId) return
            settle("sharedAction", activityTypeOf(intent))
        }
    }

    init {
        reactContext.addLifecycleEventListener(this)
        ContextCompat.registerReceiver(
            reactContext,
            targetChosenReceiver,
            IntentFilter(targetChosenAction),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun invalidate() {
        // Resolves any open share before the receiver is removed, so the JS side is not left
        // waiting.
        settle("dismissedAction", null)
        reactContext.unregisterReceiver(targetChosenReceiver)
        reactContext.removeLifecycleEventListener(this)
        super.invalidate()
    }

    @ReactMethod
    fun share(content: ReadableMap, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Settle anything from a previous invocation — promises must always
            // resolve, never hang.
            settle("dismissedAction", null)

            val activity = reactContext.currentActivity ?: run {
                promise.reject(ERROR_UNABLE_TO_OPEN, "No activity to open the share sheet from")
                return@runOnUiThread
            }

            try {
                pendingShareId += 1
                hasPausedForShare = false

                // The share id doubles as the PendingIntent request code, so each share has its
                // own PendingIntent and its own extra.
                val broadcastSender = createTargetChosenIntent(pendingShareId).intentSender
                val chooser = Intent.createChooser(createSendIntent(content), null, broadcastSender)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    // On API 35 and later, the chooser also reports results such as copy through
                    // this sender as EXTRA_CHOOSER_RESULT.
                    chooser.putExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, broadcastSender)
                }
                // Stored only after the chooser intent is fully built, so the catch block can drop
                // a promise that never opened.
                pendingShare = promise
                activity.startActivity(chooser)
            } catch (e: Exception) {
                pendingShare = null
                promise.reject(ERROR_UNABLE_TO_OPEN, "Failed to open the share sheet", e)
            }
        }
    }

    override fun onHostResume() {
        // Back in the foreground after the chooser: resolve as dismissed unless a
        // selection arrives within the grace period.
        if (pendingShare != null && hasPausedForShare) {
            // For example, a selection broadcast at 300 ms calls settle, which cancels this 1000
            // ms dismissal and resolves as shared.
            mainHandler.postDelayed(settleDismissed, DISMISSAL_GRACE_MILLISECONDS)
        }
    }

    override fun onHostPause() {
        // A resume is treated as a dismissal only after this pause, so a resume that was not
        // preceded by the chooser opening is ignored.
        if (pendingShare != null) hasPausedForShare = true
    }

    override fun onHostDestroy() {
    }

    private fun createSendIntent(content: ReadableMap): Intent {
        return Intent(Intent.ACTION_SEND)
            .setTypeAndNormalize("text/plain")
            .apply {
                if (content.hasKey("title")) {
                    putExtra(Intent.EXTRA_SUBJECT, content.getString("title"))
                }
                if (content.hasKey("message")) {
                    putExtra(Intent.EXTRA_TEXT, content.getString("message"))
                }
            }
    }

    private fun createTargetChosenIntent(shareId: Int): PendingIntent {
        val broadcast = Intent(targetChosenAction)
            .setPackage(reactContext.packageName)
            .putExtra(EXTRA_SHARE_ID, shareId)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // Mutable on API 31 and later, so the system can add the chosen-component and result
            // extras when it sends the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(reactContext, shareId, broadcast, flags)
    }

    private fun activityTypeOf(intent: Intent): String? {
        // The chosen component's package takes precedence. The chooser result is consulted only
        // when that extra is absent.
        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
            ?.let { return it.packageName }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val result = IntentCompat.getParcelableExtra(
                intent,
                Intent.EXTRA_CHOOSER_RESULT,
                ChooserResult::class.java,
            )
            // COPY has no destination package; report it as ACTIVITY_TYPE_COPY.
            if (result?.type == ChooserResult.CHOOSER_RESULT_COPY) {
                return ACTIVITY_TYPE_COPY
            }
            result?.selectedComponent?.let { return it.packageName }
        }
        // Returned when neither extra identifies a target; the promise still resolves as shared,
        // with a null activity type.
        return null
    }

    private fun settle(action: String, activityType: String?) {
        // Cancelled even when no promise is pending, so a queued dismissal cannot outlive the
        // share it was meant for.
        mainHandler.removeCallbacks(settleDismissed)
        val promise = pendingShare ?: return
        // Cleared before resolving, so repeated calls, such as a broadcast after a dismissal,
        // return early.
        pendingShare = null
        promise.resolve(
            Arguments.createMap().apply {
                putString("action", action)
                putString("activityType", activityType)
            },
        )
    }

    private companion object {
        const val NO_SHARE_ID = -1
        const val DISMISSAL_GRACE_MILLISECONDS = 1_000L
        const val ACTION_DISMISSED = "dismissedAction"
        const val ACTION_SHARED = "sharedAction"
        const val ACTIVITY_TYPE_COPY = "copy"
        const val EXTRA_SHARE_ID = "shareId"
        const val ERROR_UNABLE_TO_OPEN = "E_UNABLE_TO_OPEN_SHARE_SHEET"
    }
}
