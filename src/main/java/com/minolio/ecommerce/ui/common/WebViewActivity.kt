/*
 * Shows one web page in a full-screen WebView, with a shimmer placeholder, pull-to-refresh, an
 * optional toolbar and an offline warning. Callers pass the page address, title and toolbar flag
 * as intent extras under the companion keys. onCreate builds the WebView, starts loading and
 * starts the shimmer. The WebViewClient then either injects three asset scripts and ends the
 * shimmer once the page finishes, or replaces the page with the warning on a main-frame error.
 * Swipe refresh reloads the page and restarts the shimmer, and it is enabled only while the page
 * is scrolled to the top.
 */
package com.minolio.ecommerce.ui.common

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewTreeObserver.OnScrollChangedListener
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.appevents.AppEventsLogger
import com.facebook.shimmer.ShimmerFrameLayout
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.common.webView.WebViewJSInjector

class WebViewActivity : BaseActivity() {

    private lateinit var url: String
    private lateinit var toolbar: Toolbar
    private var title: String? = null

    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout

    internal lateinit var noInternetWarning: RelativeLayout
    internal lateinit var shimmerFrameLayout: ShimmerFrameLayout
    internal lateinit var shimmerBackground: LinearLayout
    private lateinit var frameLayout: FrameLayout
    internal lateinit var webView: WebView

    /**
     * Lazy, so the same listener instance is added in onStart and removed in onStop; a new lambda
     * would not match on removal. Enabling refresh only at scrollY 0 lets a downward drag inside a
     * scrolled page scroll the page instead of reloading it.
     */
    private val scrollChangedListener: OnScrollChangedListener by lazy {
        OnScrollChangedListener { swipeRefreshLayout.isEnabled = webView.scrollY == 0 }
    }

    /**
     * Runs the three asset scripts strictly in order by starting each one in the previous script's
     * result callback, then calls onComplete after the third.
     */
    internal val webViewJSInjector: WebViewJSInjector by lazy {
        object : WebViewJSInjector {
            override fun onInjectJSIntoView(view: WebView, onComplete: () -> Unit) {
                view.evaluateJavascript(view.context.assets.open("js/removeHeader.js").formatJS(), {
                    view.evaluateJavascript(view.context.assets.open("js/removeFooter.js").formatJS(), {
                        view.evaluateJavascript(view.context.assets.open("js/removeLiveChat.js").formatJS(), { onComplete() })
                    })
                })
            }
        }
    }

    companion object {
        const val TAG = "WebViewActivity"
        const val URL = "url"
        const val TITLE = "title"
        const val HAS_TOOLBAR = "HAS_TOOLBAR"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web_view)

        // The extras are read under the companion keys, so callers must use those constants.
        url = intent.getStringExtra(URL)
        title = intent.getStringExtra(TITLE)

        toolbar = findViewById(R.id.toolbar)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        noInternetWarning = findViewById(R.id.no_internet_warning)
        frameLayout = findViewById(R.id.web_frame)

        webView = createWebView(getContextForWebView()).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            webViewClient = this@WebViewActivity.getWebViewClient()
            loadUrl(this@WebViewActivity.url)
        }
        // Lets the Facebook SDK's JavaScript in loaded pages send events through the native app
        // event logger.
        AppEventsLogger.augmentWebView(webView, this)
        frameLayout.addView(webView)
        shimmerFrameLayout = findViewById(R.id.shimmer_loading)
        shimmerBackground = findViewById(R.id.shimmer_background)
        shimmerBackground.show()
        shimmerFrameLayout.startShimmer()

        setupToolbar()
        setupSwipeRefresh()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /**
     * Listeners are attached here and detached in onStop, so each start/stop cycle adds and
     * removes exactly one scroll listener.
     */
    override fun onStart() {
        super.onStart()
        setupRefreshListeners()
    }

    override fun onStop() {
        super.onStop()
        removeRefreshListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun setupToolbar() {
        // When the HAS_TOOLBAR extra is absent it reads as false and the toolbar is removed. When
        // it is present, a missing title falls back to the app label.
        if (intent.getBooleanExtra(HAS_TOOLBAR, false)) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.title = title ?: resources.getString(R.string.app_label)
        } else {
            toolbar.remove()
        }
    }

    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * A commit can follow a failed load, so the early return keeps the WebView hidden
             * behind the offline warning.
             */
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                if (noInternetWarning.isVisible) {
                    return
                }
                view?.show()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                if (noInternetWarning.isVisible) {
                    return
                }

                view ?: return
                view.show()

                // The shimmer and refresh spinner are cleared only after all three scripts have
                // run and the delay(300L) callback fires. runOnUiThread puts these view updates on
                // the main thread, whichever thread that callback uses.
                webViewJSInjector.onInjectJSIntoView(view) {
                    delay(300L) {
                        runOnUiThread {
                            shimmerBackground.hide()
                            shimmerFrameLayout.stopShimmer()
                            swipeRefreshLayout.isRefreshing = false
                        }
                    }
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {

                // Only a failure of the page itself switches to the warning; failed images,
                // scripts or other sub-resources leave the page showing. The warning stays up
                // until a swipe refresh hides it, and both page callbacks above check for it
                // before showing the view.
                if (request?.isForMainFrame == true) {
                    shimmerBackground.hide()
                    shimmerFrameLayout.stopShimmer()
                    swipeRefreshLayout.isRefreshing = false
                    noInternetWarning.show()
                    view?.hide()
                }
            }
        }
    }

    private fun setupRefreshListeners() {
        // Hiding the warning here stops the client callbacks from returning early, so a successful
        // reload shows the page again, while a repeated failure brings the warning back through
        // onReceivedError.
        swipeRefreshLayout.setOnRefreshListener {
            webView.reload()
            shimmerBackground.show()
            shimmerFrameLayout.startShimmer()
            noInternetWarning.hide()
        }
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener)
    }

    private fun removeRefreshListeners() {
        swipeRefreshLayout.getViewTreeObserver()
                .removeOnScrollChangedListener(scrollChangedListener)
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.black),
                ContextCompat.getColor(this, R.color.brand),
                ContextCompat.getColor(this, R.color.red)
        )
        // The spinner starts 130 px from the top and rests at 200 px when pulled, with no scale
        // animation.
        swipeRefreshLayout.setProgressViewOffset(false, 130, 200)
    }

    /**
     * Back first steps through the WebView's history and closes the activity only when there is no
     * earlier page. The toolbar's home button reaches the same path through onOptionsItemSelected.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
