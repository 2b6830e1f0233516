/*
 * Exposes a callback to page JavaScript under a chosen name; each JavaScript call to run invokes
 * it.
 */
package com.minolio.ecommerce.ui.common.webView

import android.webkit.JavascriptInterface

class WebViewJSInterfaceImpl(
    private val interfaceName: String,
    private val unit: () -> Unit
) : JSInterface {

    override val name: String
        get() = interfaceName

    @JavascriptInterface
    override fun run() {
        unit()
    }
}
