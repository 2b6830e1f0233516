/*
 * Declares the operations every transition wrapper implementation must provide: tracking
 * lifecycle, identity, event and user properties, transactions, masking, web view hooks and
 * monitoring. Several actions appear under two naming families, such as send and trackScreenView,
 * sendTransaction and trackTransaction, or injectWebView and registerWebView. An implementation
 * may support only one family and leave the other empty, as LegacyTransitionWrapper does with the
 * track, add and register members.
 */
package com.solraren.rn.csq

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

/**
 * Common interface of the implementations behind the transition wrapper.
 */
interface TransitionWrapperInterface {

    fun stopTracking()

    fun resumeTracking()

    fun start()

    /**
     * The result is delivered through cb rather than returned.
     */
    fun getUserId(cb: Callback)

    fun optIn()

    fun optOut()

    fun configureProductAnalytics(envId: String, productAnalyticsOptions: ReadableMap?)

    fun trackEvent(event: String, properties: ReadableMap?, sourceInfo: ReadableMap?)

    fun trackScreenView(name: String, customVars: ReadableArray?, sourceInfo: ReadableMap?)

    fun identify(identity: String)

    fun pauseTracking()

    fun removeEventProperty(name: String)

    fun stop()

    fun triggerNativeCrash()

    fun resetIdentity()

    fun addDynamicVar(key: String, value: String)

    fun addDynamicVar(key: String, value: Double)

    fun addUserProperties(properties: ReadableMap)

    fun addEventProperties(properties: ReadableMap)

    fun clearEventProperties()

    val name: String

    /**
     * Typed as a mutable map; an implementation may build it afresh on each read, as the legacy
     * one does.
     */
    val constants: MutableMap<String, Any>

    fun setDefaultMasking(isMasked: Boolean)

    fun initComponents(params: ReadableMap)

    fun send(screenView: String, customVars: ReadableArray?)

    fun sendTransaction(id: String?, value: Float, currency: Int)

    fun sendTransactionWithStringCurrency(id: String?, value: Float, currency: String)

    /**
     * The two trackTransaction overloads differ only in currency type, so the compiler picks one
     * from the argument's static type, Int or String.
     */
    fun trackTransaction(id: String?, value: Float, currency: Int)

    fun trackTransaction(id: String?, value: Float, currency: String)

    fun sendDynamicStringVar(key: String, value: String)

    fun sendDynamicIntVar(key: String, value: Int)

    fun sendUserIdentifier(userIdentifier: String)

    fun setOnSessionReplayLinkChange()

    fun injectWebView(webViewTag: Int)

    fun removeWebViewInjection(webViewTag: Int)

    fun monitorWarn(params: ReadableMap)

    fun monitorError(params: ReadableMap)

    fun setUrlMaskingPatterns(patterns: ReadableArray)

    fun registerWebView(webViewTag: Int)

    fun unregisterWebView(webViewTag: Int)

    fun setOnMetadataChange()

}
