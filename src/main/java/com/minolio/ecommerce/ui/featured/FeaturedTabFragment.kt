/*
 * Shows a web page in this fragment's web frame, runs JavaScript files from the app's assets on
 * the page, and covers loading with a shimmer placeholder. The arguments bundle drives it:
 * HAS_HEADER picks which scripts run, HAS_TOOLBAR decides whether the toolbar stays, and
 * "titleArg" gives the string resource for the toolbar title. The shimmer and toolbar fields are
 * lateinit and are only set in onCreateView, so the progress listener's start and stop calls rely
 * on onCreateView having run first.
 */
package com.minolio.ecommerce.ui.featured

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.facebook.shimmer.ShimmerFrameLayout
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.common.delay
import com.minolio.ecommerce.ui.common.formatJS
import com.minolio.ecommerce.ui.common.hide
import com.minolio.ecommerce.ui.common.remove
import com.minolio.ecommerce.ui.common.show
import com.minolio.ecommerce.ui.common.webView.WebViewFragment
import com.minolio.ecommerce.ui.common.webView.WebViewJSInjector

/**
 *
 * Class to handle "featured" tabs.
 *
 */
class FeaturedTabFragment : WebViewFragment(R.layout.fragment_featured) {

    private lateinit var shimmeringView: ShimmerFrameLayout
    private lateinit var shimmerBackground : LinearLayout
    private lateinit var toolbar: Toolbar


    /** Provides a JS injector mechanism to customise the injected page
     * */
    override val jsInjector: WebViewJSInjector? get() {
        // Every read of this getter builds a new injector object.
        return object : WebViewJSInjector {
            override fun onInjectJSIntoView(view: WebView, onComplete: () -> Unit) {

                // Missing arguments count as false. When HAS_HEADER is true, five scripts start at
                // once, and none waits for another's result.
                if (arguments != null && arguments!!.getBoolean(HAS_HEADER)) {

                    view.evaluateJavascript(
                        view.context.assets.open("js/removeFromHeader.js")
                            .formatJS(), null
                    )

                    view.evaluateJavascript(
                        view.context.assets.open("js/removeFooter.js")
                            .formatJS(), null
                    )

                    view.evaluateJavascript(
                        view.context.assets.open("js/removeResponsiveSubMenu.js")
                            .formatJS(), null
                    )

                    view.evaluateJavascript(
                        view.context.assets.open("js/removeLiveChat.js")
                            .formatJS(), null
                    )

                    view.evaluateJavascript(
                        view.context.assets.open("js/removeMenuItem.js")
                            .formatJS(), null
                    )

                } else {

                    // When there is no header, three scripts run in order: header, then footer,
                    // then live chat. Each script is started from the previous script's result
                    // callback.
                    view.evaluateJavascript(
                        view.context.assets.open("js/removeHeader.js")
                            .formatJS(), object : ValueCallback<String> {
                            override fun onReceiveValue(value: String?) {


                                view.evaluateJavascript(
                                    view.context.assets.open("js/removeFooter.js")
                                        .formatJS(), object : ValueCallback<String> {
                                        override fun onReceiveValue(value: String?) {

                                            view.evaluateJavascript(
                                                view.context.assets.open("js/removeLiveChat.js")
                                                    .formatJS(), object : ValueCallback<String> {
                                                    // The last callback in the chain does nothing, so
                                                    // the chain ends here.
                                                    override fun onReceiveValue(value: String?) {
                                                    }
                                                })
                                        }
                                    })
                            }
                        })
                }

                // Report completion on the UI thread after 300 ms
                delay(300) {
                    // The 300 ms wait is not linked to the script callbacks above. If the fragment
                    // has no activity when it fires, onComplete is never called.
                    activity?.runOnUiThread { onComplete() }
                }
            }
        }
    }

    override val webViewResId get() = R.id.web_frame

    override val progressAnimationListener: ProgressAnimationListener? get() {
        return object : ProgressAnimationListener {
            override fun setup() {
            }

            override fun startAnimation(context: Context) {
                // This reads lateinit fields, so calling it before onCreateView assigns them
                // throws UninitializedPropertyAccessException.
                shimmeringView.startShimmer()
                shimmerBackground.show()
                shimmeringView.show()
            }

            override fun stopAnimation() {
                shimmeringView.stopShimmer()
                shimmerBackground.hide()
                shimmeringView.hide()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When the parent returns no view, this method returns null and skips all setup below.
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view?.let {
            setHasOptionsMenu(false)

            shimmeringView = it.findViewById(R.id.shimmer_loading)
            shimmerBackground = it.findViewById(R.id.shimmer_background)
            // Bundle.getInt returns 0 for a missing key, so the exception is thrown only when
            // there is no arguments bundle at all. A missing "titleArg" key passes 0 to getString
            // instead.
            val titleArg = arguments?.getInt("titleArg")
                ?: throw IllegalArgumentException("Fragment should have a {TITLE_ARG} resource ID passed to arguments")
            it.findViewById<TextView>(R.id.toolbar_title).text = resources.getString(titleArg)
            toolbar = it.findViewById(R.id.toolbar)

            // The toolbar is removed unless the HAS_TOOLBAR argument is explicitly true.
            if(null == arguments || false == arguments!!.getBoolean(HAS_TOOLBAR)) {
                toolbar.remove()
            }
            else {
                setupToolbar()
            }

            return view
        } ?: return null
    }


    /**
     * The cast requires the host activity to be an AppCompatActivity; any other host throws
     * ClassCastException.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            // The back press is forwarded only while the fragment is still attached to an
            // activity.
            activity.let {
                it?.onBackPressed()
            }
        }
    }

    /**
     * These are argument keys that callers put in the fragment's bundle. The title key is written
     * as a literal in onCreateView rather than kept here.
     */
    companion object {
        const val HAS_HEADER = "HAS_HEADER"
        const val HAS_TOOLBAR = "HAS_TOOLBAR"
    }
}
