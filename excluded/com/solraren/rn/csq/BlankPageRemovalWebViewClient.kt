package com.solraren.rn.csq

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.solraren.rn.webview.BridgeWebViewClient

/**
 * Drops the leading "about:blank" entry from the WebView history once the real page starts loading,
 * so navigating back does not land on the blank page.
 */
internal class BlankPageRemovalWebViewClient(client: WebViewClient, private val webView: WebView): BridgeWebViewClient(client) {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val history = webView.copyBackForwardList()
        // A size of 2 means the blank entry plus the page now starting. Longer histories are left
        // untouched. The check uses the constructor's webView, not the view argument.
        if (history.size == 2 && "about:blank" == history.getItemAtIndex(0).originalUrl) {
            webView.clearHistory()
        }
    }
}
