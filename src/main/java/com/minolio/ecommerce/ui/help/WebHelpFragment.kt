/*
 * Shows a help web page inside the shared WebViewFragment base, which this class supplies with its
 * layout, WebView id, script injector and loading animation. The injector runs three bundled asset
 * scripts in sequence, each started from the previous script's result callback, then waits 300 ms
 * before reporting completion on the UI thread. The animation listener shows and hides a shimmer
 * overlay through views that onCreateView binds, so those callbacks need onCreateView to have run
 * first.
 */
package com.minolio.ecommerce.ui.help

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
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

class WebHelpFragment : WebViewFragment(R.layout.fragment_web_help) {
    private lateinit var shimmeringView: ShimmerFrameLayout
    private lateinit var shimmerBackground: LinearLayout
    private lateinit var toolbar: Toolbar

    override val webViewResId get() = R.id.web_frame
    /**
     * Each read of this getter builds a new injector object.
     */
    override val jsInjector: WebViewJSInjector get() {
        return object : WebViewJSInjector {
            // Strips header, footer and live chat from the page one after another, then completes on the UI thread
            override fun onInjectJSIntoView(view: WebView, onComplete: () -> Unit) {
                view.evaluateJavascript(
                    view.context.assets.open("js/removeHeader.js").formatJS(),
                ) {
                    view.evaluateJavascript(
                        view.context.assets.open("js/removeFooter.js").formatJS(),
                    ) {
                        view.evaluateJavascript(
                            view.context.assets.open("js/removeLiveChat.js").formatJS(),
                        ) {
                            delay(300L) {
                                // If the fragment is no longer attached, activity is null and
                                // onComplete is never called.
                                activity?.runOnUiThread { onComplete.invoke() }
                            }
                        }
                    }
                }
            }
        }
    }

    override val progressAnimationListener: WebViewFragment.ProgressAnimationListener get() {
        return object : WebViewFragment.ProgressAnimationListener {
            /**
             * Nothing to prepare here, because the shimmer views are bound in onCreateView.
             */
            override fun setup() {
            }

            override fun startAnimation(context: Context) {
                // Touching these lateinit views before onCreateView has bound them throws
                // UninitializedPropertyAccessException.
                shimmeringView.startShimmer()
                shimmeringView.show()
                shimmerBackground.show()
            }

            override fun stopAnimation() {
                shimmeringView.stopShimmer()
                shimmeringView.hide()
                shimmerBackground.hide()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // If the base returns no view, the lateinit fields stay unset and the animation callbacks
        // would throw.
        view?.let {
            shimmeringView = it.findViewById(R.id.shimmer_loading)
            shimmeringView.isSaveEnabled = true
            shimmerBackground = it.findViewById(R.id.shimmer_background)
            toolbar = it.findViewById(R.id.toolbar)
            // The layout's toolbar is taken off this screen.
            toolbar.remove()
        }

        return view
    }
}
