/*
 * Hosts a web sign-in page in a WebView built at runtime, hides the site's header and footer with
 * bundled scripts, and returns the outcome to the caller as an activity result. The WebViewClient
 * passes each navigation to handleUrlRequest. That method compares the requested URL with the
 * current page's returnTo or redirect_uri parameter, or with the social-login checks in
 * Config.Url. On a match it sets isLoginSuccessFull, and the next onPageFinished then sets
 * RESULT_OK and finishes. A shimmer overlay covers loading: it is shown on create, on refresh and
 * on a detected login, and hidden once the scripts run or when a main-frame error shows the
 * offline warning. Swipe-to-refresh works only while the page is scrolled to the top.
 * doUpdateVisitedHistory records whether the user is registering and by which method, for a
 * registration event sent after success.
 */
package com.minolio.ecommerce.ui.auth

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.appevents.AppEventsLogger
import com.facebook.shimmer.ShimmerFrameLayout
import com.minolio.ecommerce.Config
import com.minolio.ecommerce.R
import com.minolio.ecommerce.events.Event
import com.minolio.ecommerce.events.EventManager
import com.minolio.ecommerce.ui.common.WLCommons
import com.minolio.ecommerce.ui.common.createWebView
import com.minolio.ecommerce.ui.common.delay
import com.minolio.ecommerce.ui.common.formatJS
import com.minolio.ecommerce.ui.common.getContextForWebView
import com.minolio.ecommerce.ui.common.hide
import com.minolio.ecommerce.ui.common.hideKeyBoard
import com.minolio.ecommerce.ui.common.isVisible
import com.minolio.ecommerce.ui.common.onDestroy
import com.minolio.ecommerce.ui.common.show

class WebAuthActivity : AppCompatActivity() {
    companion object {
        const val REQUEST_AUTH = 2002
        const val TAG = "AuthActivity"
        const val TAB_ID = "tabId"
    }

    private lateinit var shimmerBackground: LinearLayout
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout
    private lateinit var noInternetWarning: RelativeLayout
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var webView: WebView
    /**
     * Set by doUpdateVisitedHistory. After a successful login it decides whether the registration
     * event is logged.
     */
    internal var registerFlowSelected = false
    /**
     * Holds "Email", "Facebook" or "Google", and is reassigned only while registerFlowSelected is
     * true.
     */
    internal var registrationType = "Email"
    /**
     * Set by handleUrlRequest when a return or redirect URL is detected, and acted on in the next
     * onPageFinished.
     */
    internal var isLoginSuccessFull = false
    private lateinit var toolbar: Toolbar
    /**
     * The start URL after removeTracking. It is also passed to the Config.Url social-login checks.
     */
    private lateinit var url: String
    private lateinit var frameLayout: FrameLayout
    /**
     * Assigned in onCreate only when checkIfCorrectFlavourForFacebook passes.
     * sendSuccessfulStatsToFacebook is called only under that same check.
     */
    private lateinit var logger: AppEventsLogger


    /**
     * Lazy, so one instance is used for both adding and removing; removeOnScrollChangedListener
     * needs the same object that was added.
     */
    private val scrollChangedListener: ViewTreeObserver.OnScrollChangedListener by lazy {
        object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                // With scrollY at 0 the pull gesture reloads the page. At scrollY 40 it is
                // disabled, so pulling down scrolls the page instead.
                swipeRefreshLayout.isEnabled = webView.scrollY == 0
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_auth)

        // The target URL comes from the URL_TO_REQUEST extra and passes through removeTracking
        // before loading.
        url = WLCommons.removeTracking(intent.getStringExtra("URL_TO_REQUEST"))
        toolbar = findViewById(R.id.toolbar)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        noInternetWarning = findViewById(R.id.no_internet_warning)
        frameLayout = findViewById(R.id.web_frame)
        webView = createWebView(getContextForWebView())
        webView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The client is attached before loadUrl so that the first navigation already reaches the
        // login detection.
        webView.webViewClient = getWebViewClient()
        webView.loadUrl(url)
        AppEventsLogger.augmentWebView(webView, this@WebAuthActivity)
        frameLayout.addView(webView)
        shimmerFrameLayout = findViewById(R.id.shimmer_loading)
        shimmerBackground = findViewById(R.id.shimmer_background)
        // The overlay stays up until the script chain in onPageFinished or a main-frame error
        // hides it.
        shimmerBackground.show()
        shimmerFrameLayout.startShimmer()
        if(checkIfCorrectFlavourForFacebook()){
            logger = AppEventsLogger.newLogger(this)
        }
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

    override fun onOptionsItemSelected(item: MenuItem?): Boolean = when (item?.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.app_label)
    }

    private fun getWebViewClient(): WebViewClient = object : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Below API 24 the WebResourceRequest overload of shouldOverrideUrlLoading is not
            // called. On those versions page starts feed the same login detection instead.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                handleUrlRequest(url, view?.url)
            }
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            // While the offline warning is up, the WebView stays hidden even if a page commits.
            if (noInternetWarning.isVisible) return
            view?.show()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (noInternetWarning.isVisible) return
            if (view == null) return

            view.show()
            // The caller's RETURN_URL extra, if present, is echoed back with RESULT_OK so it can
            // continue where it left off.
            if (isLoginSuccessFull) {
                var intent: Intent? = null
                if(getIntent().hasExtra("RETURN_URL")) {
                    intent = Intent()
                    intent.putExtra("RETURN_URL", getIntent().extras?.getString("RETURN_URL"))
                }
                setResult(android.app.Activity.RESULT_OK, intent)
                // The registration event fires only when the visited history showed an
                // account-creation page.
                if(checkIfCorrectFlavourForFacebook() && registerFlowSelected) {
                    sendSuccessfulStatsToFacebook()
                }
                finish()
            }
            // Strip the site header, then the footer, then hide the loading shimmer
            view.evaluateJavascript(
                    view.context
                            .assets
                            .open("js/removeHeader.js")
                            .formatJS()
            ) {
                view.evaluateJavascript(view.context
                        .assets
                        .open("js/removeFooter.js")
                        .formatJS()) {
                    // Waits 300 ms after both scripts finish before removing the overlay.
                    // runOnUiThread keeps the view changes on the main thread, whatever thread
                    // delay calls back on.
                    delay(300) {
                        runOnUiThread {
                            shimmerBackground.hide()
                            shimmerFrameLayout.stopShimmer()
                            swipeRefreshLayout.isRefreshing = false
                        }
                    }
                }
            }
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // The older error callback only prints the code and changes no UI.
            System.out.print(errorCode)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Only failures of the main document switch to the offline warning; errors in images
            // or scripts are ignored.
            if (request?.isForMainFrame == true) {
                shimmerBackground.hide()
                shimmerFrameLayout.stopShimmer()
                swipeRefreshLayout.isRefreshing = false
                noInternetWarning.show()
                view?.hide()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Returns false, so the WebView still loads every URL itself; the check only observes
            // navigation.
            handleUrlRequest(request?.url.toString(), view?.url)
            return false
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            if(checkIfCorrectFlavourForFacebook()) {
                // Matching is case-insensitive, and "accountcreate" is tested first, so
                // "/Account/AccountCreate?from=login" counts as registration. URLs matching
                // neither word leave the flag as it was.
                var lowerUrl = url!!.toLowerCase()
                if (lowerUrl.contains("accountcreate")) {
                    registerFlowSelected = true
                } else if (lowerUrl.contains("login")) {
                    registerFlowSelected = false
                }

                if (registerFlowSelected) {
                    // For example, ".../accountcreate/google" sets "Google", and a plain
                    // ".../accountcreate" sets "Email".
                    if (lowerUrl.contains("facebook")) {
                        registrationType = "Facebook"
                    } else if (lowerUrl.contains("google")) {
                        registrationType = "Google"
                    } else {
                        registrationType = "Email"
                    }
                }
            }
        }
    }

    internal fun sendSuccessfulStatsToFacebook() {
        val params = Bundle()
        params.putString("fb_registration_method", registrationType)
        // Sends the method captured in registrationType as the event parameter.
        logger.logEvent("fb_mobile_complete_registration", params)
    }

    internal fun handleUrlRequest(returnURL: String?, viewUrl: String?) {
        // The expected return address is read from the page currently shown, not from the
        // requested URL. redirect_uri is the fallback when returnTo is absent.
        var returnTo = Uri.parse(viewUrl).getQueryParameter("returnTo")
        if (returnTo == null) {
            returnTo = Uri.parse(viewUrl).getQueryParameter("redirect_uri")
        }
        if (
                returnURL == returnTo
                || Config.Url.isFacebookSocialLoginReturnUrl(returnURL!!, url)
                || Config.Url.isGoogleSocialLoginRedirectUrl(returnURL, url)
                ) {
            sendLoginEvent(true)
            isLoginSuccessFull = true
            // The overlay returns at once and covers the page until onPageFinished finishes the
            // activity.
            shimmerBackground.show()
            shimmerFrameLayout.startShimmer()
        } else {
            // A non-matching URL containing "error" is logged as a failed login; any other URL is
            // ignored.
            if (returnURL.contains("error")) {
                sendLoginEvent(false)
            }
        }
    }

    private fun sendLoginEvent(success: Boolean) {
        if (success) {
            EventManager.sendEvent(this, Event("login_success_web", null))
        } else {
            EventManager.sendEvent(this, Event("login_failed_web", null))

        }
    }

    private fun setupRefreshListeners() {
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Reloads and shows the overlay again, and clears the offline warning;
                // onPageFinished or onReceivedError then hides the overlay.
                webView.reload()
                shimmerBackground.show()
                shimmerFrameLayout.startShimmer()
                noInternetWarning.hide()
            }
        })

        // Added in onStart and removed in onStop, so the observer holds the listener only while
        // the activity is visible.
        swipeRefreshLayout.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
    }

    private fun removeRefreshListeners() {
        swipeRefreshLayout.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.black),
                ContextCompat.getColor(this, R.color.brand),
                ContextCompat.getColor(this, R.color.red))
        // The refresh spinner starts 130 px from the top and comes to rest at 200 px.
        swipeRefreshLayout.setProgressViewOffset(false, 130, 200)
    }

    override fun onBackPressed() {
        // Back first walks the WebView's history. Only when that is empty does it close, with
        // RESULT_CANCELED and RETURN_URL echoed as on success.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            hideKeyBoard()
            var intent: Intent? = null
            if(getIntent().hasExtra("RETURN_URL")) {
                intent = Intent()
                intent.putExtra("RETURN_URL", getIntent().extras?.getString("RETURN_URL"))
            }
            setResult(android.app.Activity.RESULT_CANCELED, intent)
            super.onBackPressed()
        }
    }

    internal fun checkIfCorrectFlavourForFacebook(): Boolean {
        // Returns true unconditionally, so every check gated on it passes.
        return true
    }
}
