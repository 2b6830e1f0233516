/*
 * Implements TransitionWrapperInterface by handing each supported call, with unchanged arguments,
 * to one SolrarenModuleImpl created in the constructor. Calls with no legacy counterpart get empty
 * bodies that return without effect or error. The only state is that single instance, so any
 * required call order is whatever SolrarenModuleImpl itself enforces. The wrapper adds no checks,
 * threading or buffering. Callers cannot tell from an empty member's return that nothing happened.
 */
package com.solraren.rn.csq

import com.solraren.rn.SolrarenModuleImpl
import com.solraren.rn.eventEmitter.CSEventEmitterModuleImpl
import com.solraren.rn.utils.ReactNativeUiThreadUtil
import com.solraren.rn.webview.WebViewInjector
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

/**
 * Transition wrapper legacy implementation.
 *
 * This implementation uses SolrarenModuleImpl as legacy code path.
 */
class LegacyTransitionWrapper(
    reactContext: ReactApplicationContext,
    webViewInjector: WebViewInjector,
    csEventEmitterModuleImpl: CSEventEmitterModuleImpl,
    reactNativeUiThreadUtil: ReactNativeUiThreadUtil
) : TransitionWrapperInterface {

    /**
     * The wrapper builds and owns its own SolrarenModuleImpl from the constructor arguments,
     * and every supported member forwards to that one instance.
     */
    private val solrarenLegacy: SolrarenModuleImpl = SolrarenModuleImpl(
        reactContext,
        webViewInjector,
        csEventEmitterModuleImpl,
        reactNativeUiThreadUtil
    )

    /**
     * Every instance reports the same fixed value, the companion constant NAME.
     */
    override val name = NAME

    /**
     * stopTracking and resumeTracking forward, but pauseTracking further down is empty, so only
     * stopTracking reaches the legacy instance as a counterpart to resumeTracking.
     */
    override fun stopTracking() {
        solrarenLegacy.stopTracking()
    }

    override fun resumeTracking() {
        solrarenLegacy.resumeTracking()
    }

    /**
     * start forwards while stop is empty, so the legacy instance cannot be stopped through this
     * interface.
     */
    override fun start() {
        solrarenLegacy.start()
    }

    /**
     * The wrapper never calls cb itself; whether and when it is invoked depends on the legacy
     * instance.
     */
    override fun getUserId(cb: Callback) {
        solrarenLegacy.getUserId(cb)
    }

    /**
     * Read through the static SolrarenModuleImpl.getConstants on every access, not through
     * the wrapped instance.
     */
    override val constants: MutableMap<String, Any>
        get() = SolrarenModuleImpl.getConstants()

    override fun optIn() {
        solrarenLegacy.optIn()
    }

    override fun optOut() {
        solrarenLegacy.optOut()
    }

    override fun setDefaultMasking(isMasked: Boolean) {
        solrarenLegacy.setDefaultMasking(isMasked)
    }

    override fun initComponents(params: ReadableMap) {
        solrarenLegacy.initComponents(params)
    }

    /**
     * send is the legacy screen-view path; trackScreenView, which also takes sourceInfo, does
     * nothing here.
     */
    override fun send(screenView: String, customVars: ReadableArray?) {
        solrarenLegacy.send(screenView, customVars)
    }

    /**
     * The Int and String currency variants map to two separate legacy methods, while both
     * trackTransaction overloads are empty.
     */
    override fun sendTransaction(id: String?, value: Float, currency: Int) {
        solrarenLegacy.sendTransaction(id, value, currency)
    }

    override fun sendTransactionWithStringCurrency(
        id: String?,
        value: Float,
        currency: String
    ) {
        solrarenLegacy.sendTransactionWithStringCurrency(id, value, currency)
    }

    /**
     * sendDynamicStringVar and sendDynamicIntVar forward, whereas the addDynamicVar overloads for
     * String and Double are empty.
     */
    override fun sendDynamicStringVar(key: String, value: String) {
        solrarenLegacy.sendDynamicStringVar(key, value)
    }

    override fun sendDynamicIntVar(key: String, value: Int) {
        solrarenLegacy.sendDynamicIntVar(key, value)
    }

    override fun sendUserIdentifier(userIdentifier: String) {
        solrarenLegacy.sendUserIdentifier(userIdentifier)
    }

    override fun setOnSessionReplayLinkChange() {
        solrarenLegacy.setOnSessionReplayLinkChange()
    }

    /**
     * Web view hooks forward the same integer tag; registerWebView and unregisterWebView are empty
     * and never reach the legacy instance.
     */
    override fun injectWebView(webViewTag: Int) {
        solrarenLegacy.injectWebView(webViewTag)
    }

    override fun removeWebViewInjection(webViewTag: Int) {
        solrarenLegacy.removeWebViewInjection(webViewTag)
    }

    override fun monitorWarn(params: ReadableMap) {
        solrarenLegacy.monitorWarn(params)
    }

    override fun monitorError(params: ReadableMap) {
        solrarenLegacy.monitorError(params)
    }

    // The members below are not supported by the legacy implementation.

    override fun addDynamicVar(key: String, value: Double) {}

    override fun addDynamicVar(key: String, value: String) {}

    override fun addEventProperties(properties: ReadableMap) {}

    override fun addUserProperties(properties: ReadableMap) {}

    override fun clearEventProperties() {}

    override fun configureProductAnalytics(envId: String, productAnalyticsOptions: ReadableMap?) {}

    override fun identify(identity: String) {}

    override fun pauseTracking() {}

    override fun registerWebView(webViewTag: Int) {}

    override fun removeEventProperty(name: String) {}

    override fun resetIdentity() {}

    override fun setOnMetadataChange() {}

    override fun setUrlMaskingPatterns(patterns: ReadableArray) {}

    /**
     * Empty, so calling it leaves the wrapped instance untouched.
     */
    override fun stop() {}

    override fun trackEvent(event: String, properties: ReadableMap?, sourceInfo: ReadableMap?) {}

    override fun trackScreenView(name: String, customVars: ReadableArray?, sourceInfo: ReadableMap?) {}

    override fun trackTransaction(id: String?, value: Float, currency: Int) {}

    override fun triggerNativeCrash() {
        // triggerNativeCrash not supported by the legacy implementation
    }

    override fun trackTransaction(id: String?, value: Float, currency: String) {
        // trackTransaction not supported by the legacy implementation
    }

    override fun unregisterWebView(webViewTag: Int) {}

    companion object {
        const val NAME = "SolrarenModule"
    }
}
