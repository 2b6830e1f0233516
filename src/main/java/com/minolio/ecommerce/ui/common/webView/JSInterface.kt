package com.minolio.ecommerce.ui.common.webView

import android.webkit.JavascriptInterface

/**
 * Interfaces run in a separate thread.
 *
 * Java object that can be added to a WebView using addJavascriptInterface() must have
 *  method intended to be called from JavaScript have an @JavaScriptInterface annotation. All
 *  other methods are not accessible from JavaScript.
 */
interface JSInterface {
    /**
     * The global JavaScript object name under which page script calls run().
     */
    val name: String

    @JavascriptInterface
    fun run()
}
