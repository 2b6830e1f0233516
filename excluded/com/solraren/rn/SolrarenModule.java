/*
 * Exposes the analytics SDK to React Native JavaScript by forwarding bridge calls to one
 * TransitionWrapperInterface held in a field. Both wrappers are built in the constructor from the
 * same context, web view injector, event emitter and UI thread helper, and only the CSQ wrapper
 * also gets the view finder. Calls reach the legacy wrapper until start(true) or
 * configureProductAnalytics swaps in the CSQ wrapper, and nothing swaps back, so anything called
 * before that swap lands on the legacy wrapper. Most methods add nothing beyond renaming, overload
 * choice or a cast.
 */
package com.solraren.rn;

import com.solraren.rn.csq.CSQTransitionWrapper;
import com.solraren.rn.csq.LegacyTransitionWrapper;
import com.solraren.rn.csq.TransitionWrapperInterface;
import com.solraren.rn.eventEmitter.CSEventEmitterModuleImpl;
import com.solraren.rn.utils.ReactNativeUiThreadUtil;
import com.solraren.rn.utils.ReactNativeViewFinder;
import com.solraren.rn.webview.WebViewInjector;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.Map;

public class SolrarenModule extends ReactContextBaseJavaModule {
    /**
     * Current target of forwarding; starts as the legacy wrapper and is replaced by
     * csqTransitionWrapper in start(true) and configureProductAnalytics, with no path back.
     */
    private TransitionWrapperInterface implementation;
    /**
     * Built eagerly so that switching is a plain reference assignment.
     */
    private final CSQTransitionWrapper csqTransitionWrapper;

    public SolrarenModule(ReactApplicationContext context, WebViewInjector webViewInjector, CSEventEmitterModuleImpl csEventEmitterModuleImpl, ReactNativeUiThreadUtil uiThreadUtil, ReactNativeViewFinder viewFinder) {
        super(context);
        this.implementation = new LegacyTransitionWrapper(context, webViewInjector, csEventEmitterModuleImpl, uiThreadUtil);
        this.csqTransitionWrapper = new CSQTransitionWrapper(context, webViewInjector, csEventEmitterModuleImpl, uiThreadUtil, viewFinder);
    }

    @Override
    public String getName() {
        // Delegated to whichever wrapper is current, so a name read before the swap comes from the
        // legacy wrapper.
        return this.implementation.getName();
    }

    @Override
    public Map<String, Object> getConstants() {
        // Like getName, this reflects the wrapper current at call time, which may differ from the
        // one later calls reach.
        return this.implementation.getConstants();
    }

    @ReactMethod
    public void stopTracking() {
        this.implementation.stopTracking();
    }

    @ReactMethod
    public void resumeTracking() {
        this.implementation.resumeTracking();
    }

    @ReactMethod
    public void start(boolean jsonConfigExists) {
        // Only a true flag swaps wrappers; false leaves the current one in place rather than
        // restoring the legacy one. For example, start(false) on a fresh module runs the legacy
        // start, but after configureProductAnalytics the same call runs the CSQ start.
        if (jsonConfigExists) {
            this.implementation = this.csqTransitionWrapper;
        }
        this.implementation.start();
    }

    @ReactMethod
    public void getUserId(Callback callback) {
        this.implementation.getUserId(callback);
    }

    @ReactMethod
    public void optIn() {
        implementation.optIn();
    }

    @ReactMethod
    public void optOut() {
        implementation.optOut();
    }

    @ReactMethod
    public void setDefaultMasking(Boolean masking) {
        // The boxed Boolean is forwarded without unboxing, so a null value reaches the wrapper as
        // null.
        implementation.setDefaultMasking(masking);
    }

    @ReactMethod
    public void initComponents(ReadableMap config) {
        this.implementation.initComponents(config);
    }

    @ReactMethod
    public void send(String event, ReadableArray customVariables) {
        implementation.send(event, customVariables);
    }

    @ReactMethod
    public void sendTransaction(String tagNumber, float dollarValue, int orderId) {
        implementation.sendTransaction(tagNumber, dollarValue, orderId);
    }

    @ReactMethod
    public void sendTransactionWithStringCurrency(String tagNumber, float dollarValue, String currency) {
        implementation.sendTransactionWithStringCurrency(tagNumber, dollarValue, currency);
    }

    @ReactMethod
    public void sendDynamicStringVar(String id, String content) {
        implementation.sendDynamicStringVar(id, content);
    }

    @ReactMethod
    public void sendDynamicIntVar(String id, int content) {
        implementation.sendDynamicIntVar(id, content);
    }

    @ReactMethod
    public void sendUserIdentifier(String id) {
        implementation.sendUserIdentifier(id);
    }

    @ReactMethod
    public void setOnSessionReplayLinkChange() {
        implementation.setOnSessionReplayLinkChange();
    }

    @ReactMethod
    public void injectWebView(int tag) {
        implementation.injectWebView(tag);
    }

    @ReactMethod
    public void removeWebViewInjection(int tag) {
        implementation.removeWebViewInjection(tag);
    }

    @ReactMethod
    public Map<String, Object> getTypedExportedConstants() {
        // Returns the same map as getConstants from the current wrapper, also exposed as a
        // callable bridge method.
        return this.implementation.getConstants();
    }

    @ReactMethod
    public void monitorWarn(ReadableMap map) {
        this.implementation.monitorWarn(map);
    }

    @ReactMethod
    public void monitorError(ReadableMap map) {
        this.implementation.monitorError(map);
    }

    @ReactMethod
    public void configureProductAnalytics(String accountId, ReadableMap configuration) {
        // The swap is unconditional and happens before delegating, so the configuration always
        // lands on the CSQ wrapper and all later forwarded calls, including start with either
        // flag, go there too.
        this.implementation = this.csqTransitionWrapper;
        this.implementation.configureProductAnalytics(accountId, configuration);
    }

    @ReactMethod
    public void stop() {
        implementation.stop();
    }

    @ReactMethod
    public void pauseTracking() {
        implementation.pauseTracking();
    }

    @ReactMethod
    public void addDynamicNumberVar(String id, double content) {
        // Both dynamic-variable methods share the overloaded addDynamicVar; the JavaScript-facing
        // name picks the double or String overload.
        implementation.addDynamicVar(id, content);
    }

    @ReactMethod
    public void addDynamicStringVar(String id, String content) {
        implementation.addDynamicVar(id, content);
    }

    @ReactMethod
    public void identify(String userId) {
        implementation.identify(userId);
    }

    @ReactMethod
    public void resetIdentity() {
        implementation.resetIdentity();
    }

    @ReactMethod
    public void trackScreenView(String pageName, ReadableArray customVariables, ReadableMap options) {
        implementation.trackScreenView(pageName, customVariables, options);
    }

    @ReactMethod
    public void trackTransaction(String tagNumber, float dollarValue, int orderId) {
        implementation.trackTransaction(tagNumber, dollarValue, orderId);
    }

    @ReactMethod
    public void trackTransactionWithStringCurrency(String tagNumber, float dollarValue, String currency) {
        // Routes to the trackTransaction overload taking a String currency rather than to a method
        // with its own name, unlike the send counterpart.
        implementation.trackTransaction(tagNumber, dollarValue, currency);
    }

    @ReactMethod
    public void trackEvent(String eventName, ReadableMap customDimensions, ReadableMap options) {
        implementation.trackEvent(eventName, customDimensions, options);
    }

    @ReactMethod
    public void registerWebView(double tag) {
        // JavaScript numbers arrive as double and the cast truncates toward zero, so a tag of 12.0
        // becomes 12 and 12.7 would also become 12.
        implementation.registerWebView((int) tag);
    }

    @ReactMethod
    public void unregisterWebView(double tag) {
        implementation.unregisterWebView((int) tag);
    }

    @ReactMethod
    public void addEventProperties(ReadableMap props) {
        implementation.addEventProperties(props);
    }

    @ReactMethod
    public void removeEventProperty(String key) {
        implementation.removeEventProperty(key);
    }

    @ReactMethod
    public void clearEventProperties() {
        implementation.clearEventProperties();
    }

    @ReactMethod
    public void addUserProperties(ReadableMap props) {
        implementation.addUserProperties(props);
    }

    @ReactMethod
    public void handleUrl(String url) {
        // Intentionally does nothing.
    }

    @ReactMethod
    public void setUrlMaskingPatterns(ReadableArray patterns) {
        implementation.setUrlMaskingPatterns(patterns);
    }

    @ReactMethod
    public void triggerNativeCrash() {
        implementation.triggerNativeCrash();
    }

    @ReactMethod
    public void setOnMetadataChange() {
        implementation.setOnMetadataChange();
    }

}
