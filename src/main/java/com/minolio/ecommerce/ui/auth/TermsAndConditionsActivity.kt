/*
 * Shows the terms and conditions page in a web view under a toolbar with an up button. The URL is
 * built from base and path string resources. After each page finishes loading, three bundled
 * scripts are injected to remove the header, footer and live chat. Both up and back step through
 * the web view's history before the activity closes.
 */
package com.minolio.ecommerce.ui.auth

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.facebook.appevents.AppEventsLogger
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.common.formatJS

class TermsAndConditionsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_conditions)

        toolbar = findViewById(R.id.toolbar)
        webView = findViewById(R.id.activity_terms_and_conditions_webView)

        AppEventsLogger.augmentWebView(webView, this)

        // JavaScript is needed both by the loaded page and by the scripts injected in
        // onPageFinished.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object: WebViewClient() {
            // This runs for every finished load, including pages reached through links, so the
            // assets are read, formatted and injected again after each navigation.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                view?.evaluateJavascript(
                    view.context.assets.open("js/removeHeader.js").formatJS(),
                    null
                )
                view?.evaluateJavascript(
                    view.context.assets.open("js/removeFooter.js").formatJS(),
                    null
                )
                view?.evaluateJavascript(
                    view.context.assets.open("js/removeLiveChat.js").formatJS(),
                    null
                )
            }
        }

        setupToolbar()

        // The scheme and the two resources are joined with no separator, so any slash between host
        // and path has to come from the resources.
        val termsUrl = "https://${getString(R.string.base_url)}${getString(R.string.terms_url)}"
        webView.loadUrl(termsUrl)
    }

    private fun setupToolbar() {
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.terms_and_conditions)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Only the home (up) item is handled here, by reusing onBackPressed. Any other item, or a
        // null item, goes to the superclass.
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        // Back walks the web view's history first, so a reader who followed links inside the terms
        // returns through them before the activity finishes.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }
}
