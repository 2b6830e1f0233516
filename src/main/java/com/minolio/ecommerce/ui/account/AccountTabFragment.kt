/*
 * Shows the account page in a WebView hosted by WebViewFragment, under a toolbar whose title comes
 * from the fragment arguments and whose menu opens AccountSettingsActivity. The base class is
 * given the WebView's resource ID, a shimmer loading overlay it can start and stop, and a script
 * injector. The injector runs four asset scripts one after another, each started from the previous
 * one's callback. After the last script it waits 300 ms, hides the shimmer background and calls
 * onComplete. The lateinit views are assigned in onCreateView, so the listener and injector must
 * not run before it.
 */
package com.minolio.ecommerce.ui.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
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
import com.minolio.ecommerce.ui.common.show
import com.minolio.ecommerce.ui.common.webView.WebViewFragment
import com.minolio.ecommerce.ui.common.webView.WebViewJSInjector

class AccountTabFragment : WebViewFragment(R.layout.fragment_account) {

    /**
     * Assigned only inside onCreateView's apply block; touching these earlier, or when the base
     * class returned no view, throws UninitializedPropertyAccessException.
     */
    private lateinit var shimmeringView: ShimmerFrameLayout
    private lateinit var shimmerBackground: LinearLayout
    private lateinit var toolbar: Toolbar

    /**
     * Tells the base class which view in fragment_account is the WebView.
     */
    override val webViewResId: Int get() {
        return R.id.web_frame
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // apply runs only when super returns a non-null view, so every lookup below is skipped if
        // there is no view.
        return super.onCreateView(inflater, container, savedInstanceState)?.apply {
            // Without this call the menu callbacks below are never invoked for this fragment.
            setHasOptionsMenu(true)

            shimmeringView = findViewById(R.id.shimmer_loading)
            shimmerBackground = findViewById(R.id.shimmer_background)

            toolbar = findViewById(R.id.toolbar)
            (this@AccountTabFragment.activity as AppCompatActivity).setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener {
                this@AccountTabFragment.activity?.onBackPressed()
            }

            // The exception fires only when arguments is null; a missing "titleArg" key makes
            // getInt return 0, and getString(0) then throws Resources.NotFoundException.
            val titleRes = arguments?.getInt("titleArg") ?: throw IllegalArgumentException(
                "Fragment should have a {TITLE_ARG} resource ID passed to arguments"
            )
            findViewById<TextView>(R.id.toolbar_title).text =
                this@AccountTabFragment.resources.getString(titleRes)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first stops the account items from being added on top of items already in the
        // menu when it is rebuilt.
        menu.clear()
        inflater.inflate(R.menu.account, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.account_settings -> {
                // Returning true marks the item as handled; other IDs go to the default handling.
                startActivity(Intent(activity, AccountSettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // 255 is full opacity for the first item's icon; the safe calls skip a null item or icon.
        menu.getItem(0)?.icon?.alpha = 255
    }

    /**
     * A new listener object is built on each read; both animation methods use the lateinit views,
     * so they need onCreateView to have run.
     */
    override val progressAnimationListener: ProgressAnimationListener get() {
        return object : ProgressAnimationListener {
            override fun setup() {
            }

            /**
             * Shimmer starts before the views are shown, so they appear already animating.
             */
            override fun startAnimation(context: Context) {
                shimmeringView.startShimmer()
                shimmerBackground.show()
                shimmeringView.show()
            }

            /**
             * Stops and hides both the shimmer and its background, the reverse of startAnimation.
             */
            override fun stopAnimation() {
                shimmeringView.stopShimmer()
                shimmeringView.hide()
                shimmerBackground.hide()
            }
        }
    }

    override val jsInjector: WebViewJSInjector get() {
        return object : WebViewJSInjector {
            /**
             * Each evaluateJavascript starts only in the previous script's callback, so header,
             * footer, live chat and logout button are always removed in that order. The result
             * strings are ignored. assets.open throws if a script file is missing.
             */
            override fun onInjectJSIntoView(view: WebView, onComplete: () -> Unit) {
                view.evaluateJavascript(
                    view.context.assets.open("js/removeHeader.js").formatJS(),
                    object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            // Invoke script to nuke footer
                            view.evaluateJavascript(
                                view.context.assets.open("js/removeFooter.js").formatJS(),
                                object : ValueCallback<String> {
                                    override fun onReceiveValue(value: String?) {
                                        // Invoke script to nuke live chat button
                                        view.evaluateJavascript(
                                            view.context.assets.open("js/removeLiveChat.js")
                                                .formatJS(),
                                            object : ValueCallback<String> {
                                                override fun onReceiveValue(value: String?) {
                                                    // Invoke script to nuke logout button
                                                    view.evaluateJavascript(
                                                        view.context.assets.open("js/removeAccountLogoutButton.js")
                                                            .formatJS(),
                                                        object : ValueCallback<String> {
                                                            // Only shimmerBackground is hidden here; the shimmer
                                                            // view itself is left to stopAnimation.
                                                            override fun onReceiveValue(value: String?) {
                                                                // Hide the shimmer background after a short delay
                                                                delay(300) {
                                                                    // When the fragment is detached, activity is null
                                                                    // and neither the background is hidden nor
                                                                    // onComplete called here. runOnUiThread keeps the
                                                                    // view change on the main thread.
                                                                    activity?.runOnUiThread {
                                                                        shimmerBackground.hide()
                                                                        // onComplete runs after the background is hidden, on
                                                                        // the same main-thread task.
                                                                        onComplete()
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    )
                                                }
                                            })
                                    }
                                })
                        }
                    }
                )
            }
        }
    }
}
