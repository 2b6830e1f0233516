/*
 * Implements TransitionWrapperInterface by building one legacy SolrarenModuleImpl and nine CSQ
 * helpers from the constructor's shared dependencies, then sending most interface methods to
 * exactly one of them. Tracking, privacy, masking, property, error, metadata and web view
 * registration calls go to the helpers. Older entry points such as send, sendTransaction, the
 * sendDynamic variants, injectWebView and the monitor calls stay on the legacy module. Nullable
 * bridge arguments are normalized before delegation: missing custom vars become an empty list,
 * missing properties an empty map, and missing source info stays null. Construction also registers
 * the masked and unmasked view classes, so masking rules are in place before any method of the
 * instance is called.
 */
package com.solraren.rn.csq

import com.solraren.rn.SolrarenModuleImpl
import com.solraren.rn.csq.masking.CSQMaskedView
import com.solraren.rn.csq.masking.CSQUnmaskedView
import com.solraren.rn.csq.utils.CustomVarConverter
import com.solraren.rn.csq.utils.ProductAnalyticsOptionsBuilder
import com.solraren.rn.csq.utils.SourceInfoConverter
import com.solraren.rn.csq.utils.TransactionConverter
import com.solraren.rn.csq.utils.toMap
import com.solraren.rn.eventEmitter.CSEventEmitterModuleImpl
import com.solraren.rn.utils.ReactNativeTypesConverter
import com.solraren.rn.utils.ReactNativeUiThreadUtil
import com.solraren.rn.utils.ReactNativeViewFinder
import com.solraren.rn.webview.WebViewInjector
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

/**
 * Forwards each bridge call to the legacy SolrarenModuleImpl or to one of the CSQ* helpers.
 * React Native maps and arrays are converted to SDK types here before delegating.
 */
class CSQTransitionWrapper(
    reactContext: ReactApplicationContext,
    webViewInjector: WebViewInjector,
    csEventEmitterModuleImpl: CSEventEmitterModuleImpl,
    reactNativeUiThreadUtil: ReactNativeUiThreadUtil,
    reactNativeViewFinder: ReactNativeViewFinder
) : TransitionWrapperInterface {

    /**
     * Only the legacy module receives webViewInjector, so injectWebView and removeWebViewInjection
     * depend on it, while registerWebView goes through csqWebView and the view finder.
     */
    private val solrarenLegacy = SolrarenModuleImpl(reactContext, webViewInjector, csEventEmitterModuleImpl, reactNativeUiThreadUtil)

    /**
     * All helpers share the same ReactNativeUiThreadUtil; only initialization, privacy and web
     * view also take the React context, and metadata also takes the event emitter.
     */
    private val csqInitialization = CSQInitialization(reactContext, reactNativeUiThreadUtil)
    private val csqPrivacy = CSQPrivacy(reactContext, reactNativeUiThreadUtil)
    private val csqTracking = CSQTracking(reactNativeUiThreadUtil)
    private val csqEventTracking = CSQEventTracking(reactNativeUiThreadUtil)
    private val csqMasking = CSQMasking(reactNativeUiThreadUtil)
    private val csqWebView = CSQWebView(reactContext, reactNativeUiThreadUtil, reactNativeViewFinder)
    private val csqPropertyTracking = CSQPropertyTracking(reactNativeUiThreadUtil)
    private val csqErrorTracking = CSQErrorTracking(reactNativeUiThreadUtil)
    private val csqMetadata = CSQMetadata(reactNativeUiThreadUtil, csEventEmitterModuleImpl)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so csqMasking
     * already exists here; the registration happens again for every wrapper instance.
     */
    init {
        csqMasking.mask(CSQMaskedView::class.java)
        csqMasking.unmask(CSQUnmaskedView::class.java)
    }

    override fun getName(): String {
        return "SolrarenModule"
    }

    /**
     * Constants are read statically from SolrarenModuleImpl, not from the solrarenLegacy instance.
     */
    override fun getConstants() = SolrarenModuleImpl.getConstants()

    /**
     * stopTracking and stop are separate entry points: the first stays on the legacy module, the
     * second goes to csqTracking.
     */
    override fun stopTracking() =
        solrarenLegacy.stopTracking()

    override fun pauseTracking() =
        csqTracking.pauseTracking()

    override fun resumeTracking() =
        csqTracking.resumeTracking()

    override fun start() =
        csqInitialization.start()

    override fun stop() =
        csqTracking.stop()

    override fun getUserId(cb: Callback) =
        solrarenLegacy.getUserId(cb)

    override fun optIn() =
        csqPrivacy.optIn()

    override fun optOut() =
        csqPrivacy.optOut()

    override fun setDefaultMasking(isMasked: Boolean) =
        csqMasking.setDefaultMasking(isMasked)

    override fun initComponents(params: ReadableMap) {
        csqInitialization.initComponents(params)
    }

    /**
     * The legacy send receives the ReadableArray as is, whereas trackScreenView below converts it
     * first.
     */
    override fun send(screenView: String, customVars: ReadableArray?) =
        solrarenLegacy.send(screenView, customVars)

    override fun sendTransaction(id: String?, value: Float, currency: Int) =
        solrarenLegacy.sendTransaction(id, value, currency)

    override fun sendTransactionWithStringCurrency(id: String?, value: Float, currency: String) =
        solrarenLegacy.sendTransactionWithStringCurrency(id, value, currency)

    /**
     * Both addDynamicVar overloads go to csqTracking, while sendDynamicStringVar and
     * sendDynamicIntVar keep using the legacy module.
     */
    override fun addDynamicVar(key: String, value: String) {
        csqTracking.addDynamicVar(key, value)
    }

    override fun addDynamicVar(key: String, value: Double) {
        csqTracking.addDynamicVar(key, value)
    }

    override fun sendDynamicStringVar(key: String, value: String) =
        solrarenLegacy.sendDynamicStringVar(key, value)

    override fun sendDynamicIntVar(key: String, value: Int) =
        solrarenLegacy.sendDynamicIntVar(key, value)

    override fun sendUserIdentifier(userIdentifier: String) {
        csqPrivacy.sendUserIdentifier(userIdentifier)
    }

    override fun setOnSessionReplayLinkChange() =
        solrarenLegacy.setOnSessionReplayLinkChange()

    override fun injectWebView(webViewTag: Int) =
        solrarenLegacy.injectWebView(webViewTag)

    override fun removeWebViewInjection(webViewTag: Int) =
        solrarenLegacy.removeWebViewInjection(webViewTag)

    override fun monitorWarn(params: ReadableMap) =
        solrarenLegacy.monitorWarn(params)

    override fun monitorError(params: ReadableMap) =
        solrarenLegacy.monitorError(params)

    override fun configureProductAnalytics(envId: String, productAnalyticsOptions: ReadableMap?) {
        // The nullable options map is passed straight to the builder, which decides the result for
        // null; the local shadows the parameter so only the converted options reach
        // csqInitialization.
        val productAnalyticsOptions = ProductAnalyticsOptionsBuilder.convertReadableMapToOptions(productAnalyticsOptions)
        csqInitialization.configureProductAnalytics(envId, productAnalyticsOptions)
    }

    override fun identify(identity: String) {
        csqPrivacy.identify(identity)
    }

    override fun resetIdentity() {
        csqPrivacy.resetIdentity()
    }

    override fun trackScreenView(
        name: String,
        customVars: ReadableArray?,
        sourceInfo: ReadableMap?
    ) {
        // A null array becomes an empty list, so trackScreenView always gets a list, while a null
        // sourceInfo stays null rather than becoming an empty object.
        val csCustomVarList = customVars?.let { CustomVarConverter.convertReadableArrayToLegacyCustomVarList(it) } ?: emptyList()
        val csSourceInfo = sourceInfo?.let { SourceInfoConverter.convertReadableMapToSourceInfo(it) }
        csqEventTracking.trackScreenView(name, csCustomVarList, csSourceInfo)
    }

    override fun trackTransaction(id: String?, value: Float, currency: Int) {
        // Both trackTransaction overloads build the transaction the same way and differ only in
        // whether the currency is an Int or a String; the converter takes the id as its last
        // argument.
        val transaction = TransactionConverter.createTransaction(value, currency, id)
        csqEventTracking.trackTransaction(transaction)
    }

    override fun trackTransaction(id: String?, value: Float, currency: String) {
        val transaction = TransactionConverter.createTransaction(value, currency, id)
        csqEventTracking.trackTransaction(transaction)
    }

    override fun trackEvent(event: String, properties: ReadableMap?, sourceInfo: ReadableMap?) {
        // Same normalization as trackScreenView: no properties means an empty map, and no source
        // info means null.
        val csProperties = properties?.let { toMap(properties) } ?: emptyMap()
        val csSourceInfo = sourceInfo?.let { SourceInfoConverter.convertReadableMapToSourceInfo(it) }
        csqEventTracking.trackEvent(event, csProperties, csSourceInfo)
    }

    override fun registerWebView(webViewTag: Int) {
        csqWebView.registerWebView(webViewTag)
    }
    override fun unregisterWebView(webViewTag: Int) {
        csqWebView.unregisterWebView(webViewTag)
    }

    override fun addEventProperties(properties: ReadableMap) {
        // Here properties are non-null, so toMap is called without a fallback.
        val csProperties = toMap(properties)
        csqPropertyTracking.addEventProperties(csProperties)
    }

    override fun removeEventProperty(name: String) {
        csqPropertyTracking.removeEventProperty(name)
    }

    override fun clearEventProperties() {
        csqPropertyTracking.clearEventProperties()
    }

    override fun addUserProperties(properties: ReadableMap) {
        val csProperties = toMap(properties)
        csqPropertyTracking.addUserProperties(csProperties)
    }

    override fun setUrlMaskingPatterns(patterns: ReadableArray) {
        val csPatterns = ReactNativeTypesConverter.readableArrayToStringList(patterns)
        csqErrorTracking.setUrlMaskingPatterns(csPatterns!!)
    }

    override fun triggerNativeCrash() {
        csqErrorTracking.triggerNativeCrash()
    }

    override fun setOnMetadataChange() {
        // csqMetadata was built with the shared event emitter, so this call goes to the helper
        // that holds it rather than to the legacy module.
        csqMetadata.setOnMetadataChange()
    }
}
