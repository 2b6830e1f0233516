/*
 * Shows the shop tab as a WebView page, building on WebViewFragment. After load, it runs five
 * bundled JavaScript assets to strip page elements, then reports completion after a delay. While
 * the page loads, a shimmer view and its background are shown and then hidden. Both views are
 * bound in onCreateView, so the listener's start and stop calls only work after that method has
 * returned a view.
 */
package com.minolio.ecommerce.ui.shop

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.common.delay
import com.minolio.ecommerce.ui.common.formatJS
import com.minolio.ecommerce.ui.common.hide
import com.minolio.ecommerce.ui.common.show
import com.minolio.ecommerce.ui.common.webView.WebViewFragment
import com.minolio.ecommerce.ui.common.webView.WebViewJSInjector

class ShopTabFragment : WebViewFragment(R.layout.fragment_shop) {

    private lateinit var shimmeringView: ShimmerFrameLayout
    private lateinit var shimmerBackground: LinearLayout

    /**
     * Being a getter, each read of this property builds a new injector object.
     */
    override val jsInjector: WebViewJSInjector? get() {
        return object : WebViewJSInjector {
            override fun onInjectJSIntoView(view: WebView, onComplete: () -> Unit) {
                // No result callback is passed and evaluateJavascript runs asynchronously, so
                // nothing waits for these scripts to finish.
                view.evaluateJavascript(
                    view.context.assets.open("js/removeFromHeader.js").formatJS(),
                    null
                )
                view.evaluateJavascript(
                    view.context.assets.open("js/removeFooter.js").formatJS(),
                    null
                )
                view.evaluateJavascript(
                    view.context.assets.open("js/removeResponsiveSubMenu.js").formatJS(),
                    null
                )
                view.evaluateJavascript(
                    view.context.assets.open("js/removeLiveChat.js").formatJS(),
                    null
                )
                view.evaluateJavascript(
                    view.context.assets.open("js/removeMenuItem.js").formatJS(),
                    null
                )
                // Give the injected scripts time to apply before reporting completion
                delay(300L) {
                    // If the fragment has lost its activity by the time the delay ends, this is
                    // skipped and onComplete is never called.
                    activity?.runOnUiThread {
                        onComplete()
                    }
                }
            }
        }
    }

    /**
     * Each read returns a new listener, but all of them drive the same two shimmer views.
     */
    override val progressAnimationListener: ProgressAnimationListener get() {
        return object : ProgressAnimationListener {
            override fun setup() {}

            override fun startAnimation(context: Context) {
                // This throws UninitializedPropertyAccessException if it is called before
                // onCreateView has bound shimmeringView.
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
        savedInstanceState: Bundle?
    ): View? {
        // The views are looked up only when the superclass returns a non-null root; otherwise both
        // lateinit fields stay unset.
        return super.onCreateView(inflater, container, savedInstanceState)?.apply {
            shimmeringView = findViewById(R.id.shimmer_loading)
            shimmeringView.setSaveEnabled(true)
            shimmerBackground = findViewById(R.id.shimmer_background)
        }
    }

    override val webViewResId get() = R.id.web_frame
}
