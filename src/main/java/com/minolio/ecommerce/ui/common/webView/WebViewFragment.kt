/*
 * Hosts a site page in a WebView inside a swipe-to-refresh layout and wires the page's navigation,
 * errors, file uploads and analytics events back into the app. onViewCreated builds the WebView
 * and sets cookies, and the view model's initial URL starts the first load. The WebViewClient
 * callbacks share the progress animation, the refresh spinner and the no-internet view: a
 * main-frame error shows the warning and hides the page, and a later commit or finish shows the
 * page again unless the warning is still up. The file chooser stores its callback and camera URI
 * in fields that onActivityResult reads and then clears.
 */
package com.minolio.ecommerce.ui.common.webView

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.children
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.minolio.ecommerce.BuildConfig
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.common.BaseFragment
import com.minolio.ecommerce.ui.common.OnSwipeTouchListener
import com.minolio.ecommerce.ui.common.addJavascriptInterfaces
import com.minolio.ecommerce.ui.common.createWebView
import com.minolio.ecommerce.ui.common.getContextForWebView
import com.minolio.ecommerce.ui.common.hide
import com.minolio.ecommerce.ui.common.isAppGASessionOn
import com.minolio.ecommerce.ui.common.isVisible
import com.minolio.ecommerce.ui.common.onDestroy
import com.minolio.ecommerce.ui.common.restoreWebViewStateFromFileCache
import com.minolio.ecommerce.ui.common.saveWebViewStateInFileCache
import com.minolio.ecommerce.ui.common.setAppGASession
import com.minolio.ecommerce.ui.common.show

import java.io.File

/**
 * Subclasses supply the layout, the id of the FrameLayout that receives the WebView, and optional
 * JS injection and progress-animation hooks.
 */
abstract class WebViewFragment(layoutRes: Int) : BaseFragment(layoutRes) {

    override val viewModel: WebViewViewModel by viewModels()
    /**
     * Set in createNewWebView, or in reload from a WebView already in the frame; most callers
     * check isInitialized first because a lifecycle call can arrive before the view is created.
     */
    private lateinit var webView: WebView

    protected abstract val jsInjector: WebViewJSInjector?
    protected abstract val progressAnimationListener: ProgressAnimationListener?
    protected abstract val webViewResId: Int

    private lateinit var logger: AppEventsLogger
    /**
     * The class name prefix gives each subclass its own cache file, so a subclass named
     * HomeFragment would use "HomeFragmentWebViewStateFile".
     */
    private val viewStateFileName by lazy { this::class.simpleName + WEB_VIEW_STATE_FILE }
    /**
     * These lookups read the current fragment view, which is new each time the view is recreated;
     * access before onCreateView finds a null view and the cast throws.
     */
    private val frameLayout get() = view?.findViewById<View>(webViewResId) as FrameLayout
    val swipeRefreshLayout get() = view?.findViewById<View>(R.id.swipe_refresh) as SwipeRefreshLayout
    /**
     * Pull-to-refresh is enabled only by a downward swipe made while the page is scrolled to the
     * very top; any other swipe disables it, so normal scrolling never triggers a refresh.
     */
    private val swipeTouchListener by lazy {
      object : OnSwipeTouchListener() {
        override fun onSwipeDown() {
          swipeRefreshLayout.isEnabled = webView.scrollY == 0
        }
        override fun onSwipeUp() {
          swipeRefreshLayout.isEnabled = false
        }
        override fun onSwipeLeft() {
          swipeRefreshLayout.isEnabled = false
        }
        override fun onSwipeRight() {
          swipeRefreshLayout.isEnabled = false
        }
      }
    }
    /**
     * Registered on every WebView that createNewWebView builds.
     */
    protected val webViewInterfaces: List<WebViewJSInterfaceImpl> = mutableListOf()
    protected val noInternetView get() = view?.findViewById<View>(R.id.no_internet_warning) as RelativeLayout



    // Callbacks for setting up, starting and stopping the page-loading progress animation
    interface ProgressAnimationListener {
        fun setup()
        fun startAnimation(context: Context)
        fun stopAnimation()
    }

    /**
     * The observer is registered before the WebView exists, but LiveData delivers only once the
     * view lifecycle is started, which is after this method has created webView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.initialUrlLiveData.observe(viewLifecycleOwner, Observer { it?.let { loadInitialUrl(it) } })
        createNewWebView()
        AppEventsLogger.augmentWebView(webView, requireContext())
        frameLayout.addView(webView)

        val baseUrl = resources.getString(R.string.base_url)
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies have to be allowed for each WebView instance separately, which is
        // why this takes the new webView.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // These cookies are set for the base URL before any page loads, so the first request
        // already carries them.
        cookieManager.setCookie(baseUrl, "emailReEngagementCookie=newsletter-rejected")
        cookieManager.setCookie(baseUrl, "cookieNoticeShown=cookieNoticeShown")
        cookieManager.setCookie(baseUrl, "site_feature_dismissed=true")
        cookieManager.setCookie(baseUrl, getLocalCountryString())

        // logger is only assigned here; logFacebookProductViewed depends on this having run.
        if (checkIfCorrectFlavourForFacebook()) {
            logger = AppEventsLogger.newLogger(activity)
        }

        setupSwipeRefresh()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
      super.onActivityCreated(savedInstanceState)
        // State is restored only when the fragment is being recreated; it is read from the same
        // per-class file that onSaveInstanceState writes.
        savedInstanceState?.let { webView.restoreWebViewStateFromFileCache(viewStateFileName) }
    }

    private fun getLocalCountryString(): String {

        val siteCode = resources.getString(R.string.site_code)

        // For a site code "uk" this gives "uk_chosenSubsite_V6=uk".
        return "${siteCode}_chosenSubsite_V6=${siteCode}"

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView state goes to a file cache keyed by viewStateFileName; the Bundle itself
        // carries none of it.
        if (this::webView.isInitialized) {
            webView.saveWebViewStateInFileCache(viewStateFileName)
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::webView.isInitialized) {
            webView.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (this::webView.isInitialized) {
            webView.onResume()
        }
    }

    override fun onStart() {
        super.onStart()
        setupRefreshListeners()
    }


    override fun onDestroy() {
        super.onDestroy()
        if (this::webView.isInitialized) {
            webView.onDestroy()
        }
    }

    /**
     * Back steps through the WebView's own history first and falls back to the fragment's handling
     * once there is no earlier page.
     */
    override fun onBackPressed() {
        if (this::webView.isInitialized && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun scrollUp() {
        activity?.runOnUiThread {
            // Animates scrollY from its current value to 0 over 500 ms; auto-cancel stops any
            // earlier animator on the same target and property, so repeated taps don't fight each
            // other.
            val animation = ObjectAnimator.ofInt(webView, "scrollY", webView.scrollY, 0)
            animation.apply {
                setAutoCancel(true)
                duration = 500
            }.start()
        }
    }


    /**
     * Stored by onShowFileChooser and handed a result exactly once in onActivityResult, which then
     * clears both fields.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var capturedImageURI: Uri? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (BuildConfig.FLAVOR == "lookfantastic") {

            // With no pending callback there is nothing to answer, so the camera URI is dropped
            // and the method returns without calling super.
            val filePathCallback = filePathCallback ?: run {
                capturedImageURI = null
                return
            }

            val capturedImageURI = capturedImageURI

            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri = data?.dataString?.let(Uri::parse)
                    // A picked or gallery image comes back as data; a camera capture usually
                    // returns no data and was written to capturedImageURI, so that is the
                    // fallback.
                    when {
                        resultUri != null -> {
                            val results = arrayOf(resultUri)
                            filePathCallback.onReceiveValue(results)
                        }
                        capturedImageURI != null -> {
                            val results = arrayOf(capturedImageURI)
                            filePathCallback.onReceiveValue(results)
                        }
                    }
                } else {
                    // A cancelled chooser must still answer with an empty array, otherwise the
                    // page's file input stays waiting.
                    val results = arrayOf<Uri>()
                    filePathCallback.onReceiveValue(results)
                }
                this@WebViewFragment.filePathCallback = null
                this@WebViewFragment.capturedImageURI = null
                return
            }
        }

        // Results for other request codes, and all results in other flavours, go to the base
        // class.
        super.onActivityResult(requestCode, resultCode, data)
    }


    private fun getWebChromeClient() =
        object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // hitTestResult.extra holds the URL of the link the user touched; links on the
                // base site open in this WebView and all others go to an external app. Returning
                // false tells the WebView no new window was created.
                view?.hitTestResult?.extra?.let { hrefUrl ->
                    if (hrefUrl.startsWith("https://" + resources.getString(R.string.base_url))) {
                        view?.loadUrl(hrefUrl)
                    } else {
                        requireActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(hrefUrl)))
                    }
                }
                return false
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Only this flavour handles uploads; in the others false lets the WebView use its
                // default behaviour.
                if (BuildConfig.FLAVOR == "lookfantastic") {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Without camera permission the request is made and false is returned, so
                        // this upload attempt is not handled and the user has to tap the input
                        // again after granting.
                        ActivityCompat.requestPermissions(
                            requireActivity(),
                            arrayOf(Manifest.permission.CAMERA),
                            PERMISSIONS_REQUEST_CAMERA
                        )
                        return false
                    } else {
                        this@WebViewFragment.filePathCallback = filePathCallback
                        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                        val mainDir = File(
                            requireContext().getExternalFilesDir(null),
                            "LookFantastic"
                        )

                        if (!mainDir.exists()) {
                            mainDir.mkdirs()
                        }

                        // The millisecond timestamp keeps each capture in its own file, e.g.
                        // IMG_1700000000000.jpg in the app's external files directory.
                        val imageFile = File(
                            mainDir.absolutePath + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg"
                        )
                        // A content URI of the app's FileProvider, which the camera app may write.
                        capturedImageURI = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", imageFile)
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageURI)

                        val chooserIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = "image/*"
                        }

                        val takePictureIntent = Intent(Intent.ACTION_PICK).apply {
                            type = "image/*"
                        }

                        // The chooser's main option is any image source, with the camera capture
                        // and the gallery picker added as extra choices; its result returns with
                        // FILE_CHOOSER_RESULT_CODE.
                        startActivityForResult(
                            Intent.createChooser(chooserIntent, "Image Chooser").apply {
                                putExtra(
                                    Intent.EXTRA_INITIAL_INTENTS,
                                    arrayOf<Parcelable>(captureIntent, takePictureIntent)
                                )
                            },
                            FILE_CHOOSER_RESULT_CODE
                        )
                        // Returning true commits this client to calling filePathCallback, which
                        // onActivityResult does.
                        return true
                    }
                }
                return false
            }
        }


    /**
     * Request code for the camera permission prompt.
     */
    private val PERMISSIONS_REQUEST_CAMERA = 2222
    /**
     * Must match the check in onActivityResult for the chooser result to reach filePathCallback.
     */
    private val FILE_CHOOSER_RESULT_CODE = 1

    private fun getWebViewClient() =
        object : WebViewClient() {
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // While the no-internet warning is shown the page stays hidden; only a
                // pull-to-refresh hides the warning again.
                if (noInternetView.isVisible) return
                view ?: return
                view.show()
                // The spinner and progress animation stop only after the injected JS reports back,
                // and only if a jsInjector exists; this callback also starts the GA session when
                // none is on.
                jsInjector?.onInjectJSIntoView(view) {
                    progressAnimationListener?.stopAnimation()
                    swipeRefreshLayout.isRefreshing = false
                    if (!isAppGASessionOn()) setAppGASession()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // On API 23 and lower the current and starting URLs are passed to the activity's
                // navigate; the hard cast needs the host to be BottomNavigationActivity.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) (activity as BottomNavigationActivity).let { it.navigate(it, view?.url, url) }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // No need to tell user about sub resources that failed to load
                request ?: return
                if (!request.isForMainFrame) return
                // Stop animation if animation has started
                progressAnimationListener?.stopAnimation()
                swipeRefreshLayout.isRefreshing = false
                // Show 'No internet connection' screen and allow pulling to retry
                noInternetView.show()
                // Refresh is re-enabled here because the swipe listener may have disabled it, and
                // pulling is the only way to retry.
                swipeRefreshLayout.isEnabled = true
                view?.hide()

            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val activity: BottomNavigationActivity? =
                    activity as? BottomNavigationActivity
                // The WebView loads the URL itself when the host isn't BottomNavigationActivity or
                // navigate gives no answer.
                return activity?.navigate(activity, view?.url, request?.url.toString())?: false
            }


            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (noInternetView.isVisible) return
                view ?: return
                view.show()
                // Same as onPageCommitVisible but without the GA session step, so the spinner also
                // stops on pages that finish without a visible commit.
                jsInjector?.onInjectJSIntoView(view) {
                    progressAnimationListener?.stopAnimation()
                    swipeRefreshLayout.isRefreshing = false
                }
            }

            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                if (checkIfCorrectFlavourForFacebook())
                    when {
                        // url is asserted non-null; a search URL is checked first, so a search URL
                        // ending in .html counts only as a search.
                        url!!.contains("elysium.search") -> logFacebookSearchEvent(url)
                        url.endsWith(".html") -> logFacebookProductViewed(url)
                    }
            }
        }

    fun logFacebookSearchEvent(url: String) {
        val params = Bundle()
        params.putString(
            AppEventsConstants.EVENT_PARAM_SEARCH_STRING, url.substringAfter("?search=")
                .replace("+", " ")
        )
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product_group")
    }

    fun logFacebookProductViewed(url: String) {
        // For ".../widget-123.html" the last path segment is "widget-123.html" and the part before
        // the first dot is "widget-123".
        val productId = url.split("/").last().split(".")[0]
        val params = Bundle()
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product")
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId)
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, params)
    }

    /**
     * Progress setup and animation start after the load is queued, on every new initial URL the
     * view model emits.
     */
    private fun loadInitialUrl(initialUrl: String) {
        webView.loadUrl(initialUrl)
        progressAnimationListener?.setup()
        progressAnimationListener?.startAnimation(requireContext())
      }

    /**
     * Reloads the initial URL, reusing a WebView already in the frame before building a new one,
     * so the frame never holds two.
     */
    fun reload() {
        if (this::webView.isInitialized) webView.loadUrl(viewModel.initialUrl)
        else {
            frameLayout.children.firstNotNullOfOrNull { it as? WebView }
                ?.let {
                    webView = it
                    webView.loadUrl(viewModel.initialUrl)
                } ?: run {
                createNewWebView()
                webView.loadUrl(viewModel.initialUrl)
                frameLayout.addView(webView)
            }
        }
    }

    private fun createNewWebView() {
        val activity = requireActivity()
        // The WebView is built from the activity's WebView context, and each instance gets the JS
        // interfaces, full-size layout, both clients and the swipe listener.
        webView = createWebView(activity.getContextForWebView())
            .apply {
                addJavascriptInterfaces(webViewInterfaces)
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                webViewClient = this@WebViewFragment.getWebViewClient()
                webChromeClient = this@WebViewFragment.getWebChromeClient()
                setOnTouchListener(swipeTouchListener)
        }

    }



    /**
     * Runs on every onStart; the refresh reloads the current page instead of the initial URL and
     * hides the no-internet warning, so a failed page can be retried.
     */
    private fun setupRefreshListeners() {
      swipeRefreshLayout.setOnRefreshListener {
        webView.reload()
        progressAnimationListener?.startAnimation(requireContext())
        noInternetView.hide()
      }
    }

    private fun setupSwipeRefresh() {
        // Setup spinner colours
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.black),
            ContextCompat.getColor(requireContext(), R.color.brand),
            ContextCompat.getColor(requireContext(), R.color.red)
        )
        //Setup swipe refresh height
        swipeRefreshLayout.setProgressViewOffset(false, 130, 200)
    }

    /**
     * Needs webView already created; before that the lateinit access throws.
     */
    fun goTo(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Always true, so the Facebook logger and history events are always active.
     */
    fun checkIfCorrectFlavourForFacebook() = true

    companion object {
        private const val WEB_VIEW_STATE_FILE = "WebViewStateFile"
        const val WEB_VIEW_URL = "WEB_VIEW_URL"
    }
}
