/*
 * Shows a web page in a fragment, with a shimmer placeholder while the page loads. onCreateView
 * takes the view from the base WebViewFragment, sets the toolbar title from the arguments, and
 * either makes the toolbar the activity's action bar or removes it. progressAnimationListener
 * starts and stops the shimmer, and jsInjector runs three asset scripts on the page before
 * reporting completion.
 */
package com.minolio.ecommerce.ui.blog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class BlogTabFragment : WebViewFragment(R.layout.fragment_blog) {

    private lateinit var toolbar: Toolbar
    private lateinit var shimmerBackground: LinearLayout
    private lateinit var shimmeringView: ShimmerFrameLayout

    override val webViewResId: Int get() = R.id.web_frame

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The lateinit views are assigned only inside this block, so the listener below relies on
        // the base class having returned a view.
        super.onCreateView(inflater, container, savedInstanceState)?.let { view ->
            setHasOptionsMenu(false)
            shimmeringView = view.findViewById(R.id.shimmer_loading)
            shimmerBackground = view.findViewById(R.id.shimmer_background)

            // The throw fires only when arguments is null; getInt returns 0 for a missing key, and
            // that 0 is passed to getString.
            arguments?.getInt("titleArg")?.let { titleResId ->
                view.findViewById<TextView>(R.id.toolbar_title).text = resources.getString(titleResId)
            } ?: throw IllegalArgumentException("Fragment should have a {TITLE_ARG} resource ID passed to arguments")
            toolbar = view.findViewById(R.id.toolbar)

            // getBoolean defaults to false, so the toolbar is removed unless HAS_TOOLBAR was set
            // to true.
            if (arguments != null && requireArguments().getBoolean(HAS_TOOLBAR)) setupToolbar() else toolbar.remove()
            return view
        }
        return null
    }

    /**
     * The getter builds a new listener object on each access.
     */
    override val progressAnimationListener: WebViewFragment.ProgressAnimationListener
        get() = object : WebViewFragment.ProgressAnimationListener {
            override fun startAnimation(context: Context) {
                shimmeringView.startShimmer()
                shimmerBackground.show()
                shimmeringView.show()
            }

            override fun stopAnimation() {
                shimmeringView.stopShimmer()
                shimmerBackground.hide()
                shimmeringView.hide()
            }

            override fun setup() {}
        }

    /**
     * The cast requires the host activity to be an AppCompatActivity.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
    }

    // Strips the page header, footer and live chat one after another, then reports completion on the UI thread
    override val jsInjector: WebViewJSInjector
        get() = object : WebViewJSInjector {
            override fun onInjectJSIntoView(view: WebView, onComplete: () -> Unit) {
                // Each script runs inside the previous script's result callback, so the scripts
                // cannot overlap.
                view.evaluateJavascript(view.context.assets.open("js/removeHeader.js").formatJS(), {
                    view.evaluateJavascript(view.context.assets.open("js/removeFooter.js").formatJS(), {
                        view.evaluateJavascript(view.context.assets.open("js/removeLiveChat.js").formatJS(), {
                            // If the fragment has no activity when the delay ends, activity is
                            // null and onComplete is never called.
                            delay(300) { activity?.runOnUiThread { onComplete() } }
                        })
                    })
                })
            }
        }


    companion object {
        /**
         * Argument key that onCreateView reads to decide whether to keep the toolbar.
         */
        const val HAS_TOOLBAR = "HAS_TOOLBAR"
    }
}
