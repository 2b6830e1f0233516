package com.minolio.ecommerce.ui.common.webView

import android.webkit.WebView

/**
 * Class that allows JS to be injected into WebViews
 */
interface WebViewJSInjector {
    /**
     * onComplete signals that injection into view has finished.
     */
    fun onInjectJSIntoView(view: WebView, onComplete: () -> Unit)
}
