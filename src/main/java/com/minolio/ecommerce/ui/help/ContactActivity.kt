/*
 * Shows the help page from Config.Url.help in a WebView that is built at runtime and placed in a
 * frame, with a shimmer placeholder over it while it loads. When the page finishes loading, the
 * client runs the injector's scripts and hides the shimmer 300 ms after the last one completes. If
 * the main page fails to load, the shimmer stops and a no-internet warning replaces the WebView.
 * The toolbar's up arrow and the system back key both step back through the WebView's history
 * before leaving the activity. The client and back handling rely on lateinit views that onCreate
 * sets, so they depend on onCreate having run.
 */
package com.minolio.ecommerce.ui.help

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.facebook.appevents.AppEventsLogger
import com.facebook.shimmer.ShimmerFrameLayout
import com.minolio.ecommerce.Config
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.common.BaseActivity
import com.minolio.ecommerce.ui.common.createWebView
import com.minolio.ecommerce.ui.common.delay
import com.minolio.ecommerce.ui.common.formatJS
import com.minolio.ecommerce.ui.common.getContextForWebView
import com.minolio.ecommerce.ui.common.hide
import com.minolio.ecommerce.ui.common.show
import com.minolio.ecommerce.ui.common.webView.WebViewJSInjector
import java.util.Locale

class ContactActivity : BaseActivity() {

    private lateinit var toolbar: Toolbar

    private lateinit var webView: WebView
    private lateinit var frameLayout: FrameLayout

    private lateinit var noInternetWarning: RelativeLayout
    private lateinit var shimmeringView: ShimmerFrameLayout
    private lateinit var shimmerBackground: LinearLayout

    // Strips header, footer and live chat from the loaded page, one script after another
    internal val webViewJSInjector: WebViewJSInjector by lazy {
        object : WebViewJSInjector {
            override fun onInjectJSIntoView(view: WebView, onComplete: () -> Unit) {
                // onComplete is called only from the innermost callback, so it fires once, after
                // the third script has returned its result.
                view.evaluateJavascript(view.context.assets.open("js/removeHeader.js").formatJS(), {
                    view.evaluateJavascript(view.context.assets.open("js/removeFooter.js").formatJS(), {
                        view.evaluateJavascript(view.context.assets.open("js/removeLiveChat.js").formatJS(), {
                            onComplete()
                        })
                    })
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_contact)

        shimmeringView = findViewById(R.id.shimmer_loading)
        shimmerBackground = findViewById(R.id.shimmer_background)
        toolbar = findViewById(R.id.toolbar)
        noInternetWarning = findViewById(R.id.no_internet_warning)

        // The placeholder starts before the WebView exists, so it covers the blank frame for the
        // whole first load.
        shimmerBackground.show()
        shimmeringView.startShimmer()

        frameLayout = findViewById(R.id.web_frame)
        webView = createWebView(getContextForWebView()).apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            // The client is set before loadUrl so the first load already reports onPageFinished
            // and onReceivedError here.
            webViewClient = this@ContactActivity.getWebViewClient()
            loadUrl(Config.Url.help)
        }
        AppEventsLogger.augmentWebView(webView, this)
        frameLayout.addView(webView)
        setupToolbar()
    }

    private fun setupToolbar() {
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.contact_us).toUpperCase(Locale.getDefault())
    }

    private fun getWebViewClient() = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // With no view there is nothing to inject into, so the shimmer simply stays visible.
            view ?: return
            webViewJSInjector.onInjectJSIntoView(view) {
                delay(300L) {
                    // The views change on the UI thread whatever thread the delay callback runs
                    // on.
                    runOnUiThread {
                        shimmerBackground.hide()
                        shimmeringView.hide()
                    }
                }
            }
        }

        // This overload reports failures for any resource the page requests, not only the main
        // page. Only a failure of the page itself replaces it with the no-internet warning.
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (request?.isForMainFrame != true) return
            shimmerBackground.hide()
            shimmeringView.stopShimmer()
            noInternetWarning.show()
            // The WebView is only hidden, not removed, which leaves the warning as the visible
            // content.
            view?.hide()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up arrow goes through onBackPressed, so it follows the same WebView-history rule as
        // the back key.
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Each press moves one page back in the WebView; only on its first page does the activity
        // handle back itself.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
