/*
 * Displays web content in a WebView and shows a shimmer placeholder while the page loads. The
 * superclass is given a loading listener, a script injector and the id of the WebView. After load,
 * the injector runs three bundled scripts one after another. onCreateView binds the shimmer views,
 * sets the title from arguments and either installs or removes the toolbar. Because the shimmer
 * views are lateinit, the listener works only after onCreateView has assigned them.
 */
package com.minolio.ecommerce.ui.wishList

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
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

class WishListTabFragment : WebViewFragment(R.layout.fragment_blog) {

    private lateinit var shimmeringView: ShimmerFrameLayout
    private lateinit var shimmerBackground: LinearLayout
    private lateinit var toolbar: Toolbar

    /**
     * The superclass looks up its WebView by this id in the inflated layout.
     */
    override val webViewResId: Int get() {
        return R.id.web_frame
    }

    companion object {
        /**
         * Argument key; when it is absent, getBoolean reads false and the toolbar is removed.
         */
        const val HAS_TOOLBAR = "HAS_TOOLBAR"
    }

    /**
     * Sets up the progress animation listener which handles the loading
     * for this section
     */
    override val progressAnimationListener: ProgressAnimationListener get() {
        // Each read of the getter builds a new listener, and all of them toggle the same shimmer
        // views.
        return object : ProgressAnimationListener {
            override fun setup() {
            }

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
        }
    }

    //Returns an instance of the javascript injector which is used to
    // remove the header, footer and live chat when the content loads
    override val jsInjector: WebViewJSInjector get() {
        return object : WebViewJSInjector {
            /**
             * Each script starts only inside the previous evaluation's callback, so they run in a
             * fixed order. After the third, onComplete runs on the UI thread after a 300 ms wait.
             * If the fragment has no activity by then, onComplete is not called.
             */
            override fun onInjectJSIntoView(view: WebView, onComplete: () -> Unit) {
                view.evaluateJavascript(
                    view.context.assets.open("js/removeHeader.js").formatJS()
                ) {
                    view.evaluateJavascript(
                        view.context.assets.open("js/removeFooter.js").formatJS()
                    ) {
                        view.evaluateJavascript(
                            view.context.assets.open("js/removeLiveChat.js").formatJS()
                        ) {
                            delay(300) {
                                activity?.runOnUiThread(onComplete)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The setup in apply runs only when the superclass returns a view.
        return super.onCreateView(inflater, container, savedInstanceState)?.apply {
            setHasOptionsMenu(false)
            shimmeringView = findViewById(R.id.shimmer_loading)
            shimmerBackground = findViewById(R.id.shimmer_background)

            @StringRes
            val titleArg: Int = arguments?.getInt("titleArg")
                ?: throw IllegalArgumentException("Fragment should have a {TITLE_ARG} resource ID passed to arguments")

            val title = findViewById<TextView>(R.id.toolbar_title)
            title.text = resources.getString(titleArg)

            toolbar = findViewById(R.id.toolbar)

            if (arguments?.getBoolean(HAS_TOOLBAR) == true) {
                //Setup toolbar
                setupToolbar()
            } else {
                //Remove toolbar if fragment does not require one
                toolbar.remove()
            }
        }
    }

    /**
     * The cast requires the host activity to be an AppCompatActivity. The navigation icon
     * delegates to the activity's back handling.
     */
    private fun setupToolbar(){
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }
}
