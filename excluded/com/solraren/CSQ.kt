package com.solraren

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.solraren.android.Solraren
import com.solraren.android.api.CsWebViewManager
import com.solraren.android.api.csq.CsqWebViewApi
import com.solraren.android.error.analysis.ErrorAnalysis
import com.solraren.android.internal.core.telemetry.Telemetry
import com.solraren.api.model.CustomVar
import com.solraren.api.model.Debug
import com.solraren.api.model.Metadata
import com.solraren.api.model.NetworkMetric
import com.solraren.api.model.ProductAnalyticsOptions
import com.solraren.api.model.Transaction
import com.solraren.internal.CsqWebViewApiImpl
import com.solraren.internal.TrackingConsent
import io.heap.autocapture.ViewAutocaptureSDK
import io.heap.autocapture.notification.NotificationAutocaptureSDK
import io.heap.solraren.csbridge.HeapSolrarenIntegration
import io.heap.core.Heap
import io.heap.core.api.HeapInternal
import io.heap.core.logs.HeapLogger
import kotlin.jvm.JvmStatic

/**
 * Use this class to manage CSQ.
 */
public object CSQ {

    /**
     * Current metadata of CSQ.
     */
    @JvmField
    public val metadata: Metadata = Metadata()

    /**
     * Current debugging parameters of CSQ.
     */
    @JvmField
    public val debug: Debug = Debug()

    /**
     * This starts CSQ.
     * Call this method as soon as possible in your app.
     *
     * @param context - current application context.
     */
    @JvmStatic
    public fun start(context: Context) {
        // Any Throwable from either SDK is caught and logged, so start never throws to the caller.
        // If Solraren.start fails, HeapInternal is not started.
        try {
            Telemetry.collect("csq_version", "1.5.0")
            HeapLogger.info("CSQ 1.5.0 is attempting to start Digital eXperience Analytics.")
            Solraren.start(context)
            HeapLogger.info("CSQ 1.5.0 is attempting to start Product Analytics.")

            // Product Analytics starts with the consent flag last written by optIn or optOut
            // through TrackingConsent.
            HeapInternal.start(context, TrackingConsent.getInstance(context).isOptedIn)
        } catch (throwable: Throwable) {
            HeapLogger.error("CSQ SDK failed to start", throwable = throwable)
        }
    }

    /**
     * This stops Heap and Solraren from recording any data.
     */
    @JvmStatic
    public fun stop() {
        // Heap.stopRecording is used here, where pauseTracking calls HeapInternal.pause.
        Solraren.stopTracking()
        Heap.stopRecording()
    }

    /**
     * Use this method when you want to pause the record.
     */
    @JvmStatic
    public fun pauseTracking() {
        // The same stopTracking call as stop; resumeTracking pairs it with
        // Solraren.resumeTracking.
        Solraren.stopTracking()
        HeapInternal.pause()
    }

    @JvmStatic
    public fun resumeTracking() {
        Solraren.resumeTracking()
        HeapInternal.resume()
    }

    /**
     * Apply the given options to Heap.
     *
     * Call this after [start].
     */
    @JvmOverloads
    @JvmStatic
    public fun configureProductAnalytics(
        context: Context,
        envId: String,
        options: ProductAnalyticsOptions = ProductAnalyticsOptions(),
    ) {
        // A failure at any step is logged and skips every later step. Telemetry is sent only when
        // all steps succeed.
        try {
            HeapLogger.debug("CSQ is configuring Product Analytics with options $options.")
            HeapInternal.applyOptions(envId, options.toHeapOptions())
            // Autocapture modules register only when their flag is true. A false flag does not
            // unregister one registered earlier.
            if (options.enableViewAutocapture) ViewAutocaptureSDK.register()
            if (options.enablePushNotificationAutocapture) {
                // The title and body flags take effect only when push notification autocapture is
                // enabled.
                NotificationAutocaptureSDK.register(
                    options.enablePushNotificationTitleAutocapture,
                    options.enablePushNotificationBodyAutocapture,
                )
            }

            // The application context is passed so the binding keeps no short-lived Activity
            // alive.
            val appContext = context.applicationContext
            // The options are phrased as disables while bind takes enables, hence the negations.
            HeapSolrarenIntegration.bind(
                appContext,
                !options.disableScreenviewForwardToDXA,
                !options.disableScreenviewForwardToPA,
            )

            Telemetry.collect("product_analytics_configuration", options.toMap())
        } catch (throwable: Throwable) {
            HeapLogger.error("CSQ SDK failed to configure Product Analytics", throwable = throwable)
        }
    }

    /**
     * Opt into CSQ.
     *
     * @param context - current application context.
     */
    @JvmStatic
    public fun optIn(context: Context) {
        // Consent is stored before the SDKs are told, so a later start reads true.
        TrackingConsent.getInstance(context).isOptedIn = true
        Solraren.optIn()
        HeapInternal.optIn()
    }

    /**
     * Opt out of CSQ and do not send data.
     */
    @JvmStatic
    public fun optOut() {
        // The no-argument getInstance can return null. In that case the stored flag is left
        // unchanged, but both SDKs still opt out.
        TrackingConsent.getInstance()?.isOptedIn = false
        Solraren.optOut()
        HeapInternal.optOut()
    }

    /**
     * Tracks the given identifier, as well as the current device,
     * with all future events in this session.
     *
     * @param identity identifier to be associated with this device.
     */
    @JvmStatic
    public fun identify(identity: String) {
        Heap.identify(identity)
    }

    /**
     * Resets the identity of the user.
     */
    @JvmStatic
    public fun resetIdentity() {
        Heap.resetIdentity()
    }

    /**
     * Sets the identity of a user in a session.
     *
     * @param identifier user identifier to be associated with this session.
     */
    @JvmStatic
    public fun sendUserIdentifier(identifier: String) {
        Solraren.sendUserIdentifier(identifier)
    }

    /**
     * Add a new dynamic variable associated to the current session.
     *
     * @param key dynamic variable name.
     * @param value dynamic variable value.
     */
    @JvmStatic
    public fun addDynamicVar(key: String, value: String) {
        Solraren.send(key, value)
    }

    @JvmStatic
    public fun addDynamicVar(key: String, value: Long) {
        Solraren.send(key, value)
    }

    /**
     * Attaches [properties] to the user.
     * You can define an arbitrary number of custom properties and attach them to users for segmentation and analytics.
     *
     * @param properties custom user properties.
     */
    @JvmStatic
    public fun addUserProperties(properties: Map<String, Any>) {
        Heap.addUserProperties(properties)
    }

    /**
     * Adds event properties to the event properties map.
     *
     * Once a property is set, the property will be associated with all future tracked events.
     *
     * @param properties event properties.
     */
    @JvmStatic
    public fun addEventProperties(properties: Map<String, Any>) {
        Heap.addEventProperties(properties)
    }

    /**
     * Removes an event property added to the event properties map.
     *
     * Future events will no longer have the property attached.
     */
    @JvmStatic
    public fun removeEventProperty(name: String) {
        Heap.removeEventProperty(name)
    }

    /**
     * Removes all event properties added to the event properties map.
     *
     * Future events will no longer have any event properties attached.
     */
    @JvmStatic
    public fun clearEventProperties() {
        Heap.clearEventProperties()
    }

    /**
     * Use this method when you want to create a screenview on CSQ.
     */
    @JvmOverloads
    @JvmStatic
    public fun trackScreenview(name: String, customVars: List<CustomVar> = emptyList()) {
        // CustomVar values are converted to the legacy type Solraren.send takes; an empty
        // list sends an empty array.
        Solraren.send(name, customVars.map(CustomVar::toLegacy).toTypedArray())
    }

    /**
     * Use this method when you want to create a transaction on CSQ.
     */
    @JvmStatic
    public fun trackTransaction(transaction: Transaction) {
        Solraren.send(transaction.toLegacy())
    }

    /**
     * Tracks a custom event.
     *
     * @param event Name of the event to track.
     * @param properties Optional map of associated arguments.
     */
    @JvmOverloads
    @JvmStatic
    public fun trackEvent(event: String, properties: Map<String, Any?> = emptyMap()) {
        Heap.track(
            event,
            properties,
        ) // TODO check if event and properties are not empty or null or having restricted characters
    }

    /**
     * Track specific MotionEvent.
     */
    @JvmStatic
    public fun trackMotionEvent(motionEvent: MotionEvent) {
        Solraren.consumeEvent(motionEvent)
    }

    /**
     * Masking by default.
     *
     * If you pass true, then all text will be masked by default.
     *
     * @param masked You can set this parameter to true to mask all text on views in your app by default.
     */
    @JvmStatic
    public fun setDefaultMasking(masked: Boolean) {
        // Both SDKs get the same flag so DXA and PA masking agree.
        Solraren.setDefaultMasking(masked)
        HeapInternal.maskTexts(masked)
    }

    /**
     * Use this method when you want to mask a view, including all of its subviews,
     * for example when you want to hide the password input.
     */
    @JvmStatic
    public fun mask(view: View) {
        // Masks the view in Solraren and redacts its text in view autocapture.
        Solraren.mask(view)
        ViewAutocaptureSDK.redactText(view)
    }

    /**
     * Mask text fields in all instances of a class.
     */
    @JvmStatic
    public fun mask(type: Class<*>) {
        // Class-based masking reaches Solraren only; Heap text redaction is unchanged.
        Solraren.mask(type)
    }

    @JvmStatic
    public fun maskMenuItem(menuItemId: Int) {
        // Menu items are masked in Solraren only.
        Solraren.maskMenuItem(menuItemId)
    }

    /**
     * Use this method when you want to unmask a view.
     *
     * @param view view to unmask.
     */
    @JvmStatic
    public fun unmask(view: View) {
        Solraren.unMask(view)
        // Heap-side unmasking writes false to this view's heapRedactText tag directly.
        view.setTag(io.heap.autocapture.R.id.heapRedactText, false)
    }

    /**
     * Unmask text fields in all instances of a class.
     */
    @JvmStatic
    public fun unmask(type: Class<*>) {
        // Affects Solraren only, as with mask(type).
        Solraren.unMask(type)
    }

    @JvmStatic
    public fun unmaskMenuItem(menuItemId: Int) {
        Solraren.unMaskMenuItem(menuItemId)
    }

    /**
     * Enable or disable the masking by default option from Heap's SDK.
     */
    @JvmStatic
    public fun maskTexts(masked: Boolean) {
        // Solraren's side is applied by masking or unmasking the TextView class, unlike
        // setDefaultMasking, which uses Solraren's default masking switch.
        if (masked) {
            mask(android.widget.TextView::class.java)
        } else {
            unmask(android.widget.TextView::class.java)
        }
        HeapInternal.maskTexts(masked)
    }

    /**
     * Use this method to trigger replays according to your replay trigger name on CSQ.
     */
    @JvmStatic
    public fun triggerReplayForCurrentScreen(name: String) {
        Solraren.triggerReplayForCurrentScreen(name)
    }

    /**
     * Use this method to trigger replays for current session according to your replay trigger name on CSQ.
     */
    @JvmStatic
    public fun triggerReplayForCurrentSession(name: String) {
        Solraren.triggerReplayForCurrentSession(name)
    }

    /**
     * Frustration signals will be ignored on the given view and its descendants.
     */
    @JvmStatic
    public fun ignoreInteractions(view: View) {
        // Interactions are excluded in both Solraren and view autocapture.
        Solraren.doNotTrack(view)
        ViewAutocaptureSDK.ignoreInteractions(view)
    }

    /**
     * The given view used in a highlighting study
     * will not be taken into account into the exposure metric of that study
     */
    @JvmStatic
    public fun excludeFromExposureMetric(view: View) {
        Solraren.excludeFromExposureMetric(view)
    }

    @JvmStatic
    public fun registerWebView(webView: WebView) {
        // The cast passes the bridge object as a CsqWebViewApi.
        CsWebViewManager.injectEventTrackingInterface(webView, CsqWebViewApiImpl as CsqWebViewApi)
    }

    @JvmStatic
    public fun unregisterWebView(webView: WebView) {
        CsWebViewManager.removeEventTrackingInterface(webView)
    }

    /**
     * This allows you to send a list of masking patterns as RegExp.
     *
     * Those patterns will be applied to the URLs sent as part of Digital Experience webview events.
     */
    @JvmStatic
    public fun setUrlMaskingPatterns(patterns: List<String>) {
        ErrorAnalysis.setUrlMaskingPatterns(patterns)
    }

    /**
     * Use this method to report to CSQ backend the NetworkMetric that was set up with the start method.
     */
    @JvmStatic
    public fun trackNetworkMetric(networkMetric: NetworkMetric) {
        // The metric must come from its start method; this call both stops and sends it.
        networkMetric.stopAndSend()
    }

    /**
     * Use this method to launch a survey using its triggername.
     */
    @JvmStatic
    public fun triggerSurvey(name: String) {
        Solraren.triggerSurvey(name)
    }
}
