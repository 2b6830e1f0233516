/*
 * Builds a WebView through a fluent Builder that creates the view when the Builder is constructed
 * and applies each setting to it at once, returning itself for chaining. build hands back that
 * same instance, so two build calls give one view, and setters called after build still change it.
 * JavaScript interfaces are registered under each object's own name.
 */
package com.minolio.ecommerce.ui.common.webView

import android.content.Context
import android.graphics.Paint
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Factory to set up a WebView based on the provided Builder pattern
 */
class WebViewFactory {

    class Builder(context: Context) {
        private val webView = WebView(context)

        fun addInterface(obj: JSInterface): Builder {
            webView.addJavascriptInterface(obj, obj.name)
            return this
        }

        fun addInterfaces(objs: List<JSInterface>): Builder {
            objs.forEach {
                webView.addJavascriptInterface(it, it.name)
            }
            return this
        }

        fun setParams(layoutParams: ViewGroup.LayoutParams): Builder {
            webView.layoutParams = layoutParams
            return this
        }

        fun setLayerType(layerType: Int, paint: Paint = Paint()): Builder {
            webView.setLayerType(layerType, paint)
            return this
        }

        fun setWebClient(webViewClient: WebViewClient): Builder {
            webView.webViewClient = webViewClient
            return this
        }

        fun setJavaScriptEnabled(isEnabled: Boolean): Builder {
            // Interfaces added through addInterface or addInterfaces are only reachable from page
            // scripts when JavaScript is enabled here.
            webView.settings.javaScriptEnabled = isEnabled
            return this
        }

        fun setCacheMode(cacheMode: Int): Builder {
            webView.settings.cacheMode = cacheMode
            return this
        }

        fun setUserAgent(userAgent: String): Builder {
            webView.settings.userAgentString = userAgent
            return this
        }

        fun build(): WebView {
            return webView
        }
    }

    companion object {
        fun builder(context: Context) = Builder(context)
    }
}
