/*
 * Checks two stand-alone web screens that share one page handling: WebViewActivity opened with a
 * url extra, and ContactActivity opened on Config.Url.help. finishPage calls onPageFinished on the
 * screen's own client and then answers three evaluated scripts one after another. Those scripts
 * must equal the header, footer and live-chat removal assets, formatted with formatJS, in that
 * order. Once a page has finished, its shimmer background is hidden. On the contact screen, a
 * failed subresource leaves the page alone, while a failed main-frame request shows the
 * no-internet warning and hides the page.
 */
package com.minolio.ecommerce.ui.common

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.minolio.ecommerce.Config
import com.minolio.ecommerce.R
import com.minolio.ecommerce.webRequest
import com.minolio.ecommerce.ui.help.ContactActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The stand-alone web screens (terms / privacy modal, contact us): their page, with header,
 * footer and live chat stripped once it has finished, and the no-internet view.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewScreensTest {

    /**
     * In both screens the WebView is taken to be child 0 of web_frame.
     */
    private fun webView(activity: Activity) =
        activity.findViewById<FrameLayout>(R.id.web_frame).getChildAt(0) as WebView

    /** Finishes the page through the screen's own client and answers its scripts in turn. */
    private fun finishPage(webView: WebView): List<String> {
        // Uses the view's current url, which is the one the screen loaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        val scripts = (1..3).map {
            // Reads the most recently evaluated script, then answers its callback with null so the
            // screen goes on to evaluate the next one.
            shadowOf(webView).lastEvaluatedJavascript.also { shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(null) }
        }
        // Advances the main looper by 300 ms, so delayed work queued after the scripts runs before
        // the visibility checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return scripts
    }

    private fun script(name: String) =
        RuntimeEnvironment.getApplication().assets.open("js/$name").formatJS()

    @Test
    fun modalAndContactUsStripTheirFinishedPageOrShowNoInternet() {
        val stripped = listOf(script("removeHeader.js"), script("removeFooter.js"), script("removeLiveChat.js"))
        val url = "https://www.lookfantastic.com/info/terms-and-conditions.list"
        val modal = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("url", url)).setup().get()
        val modalPage = webView(modal)
        assertEquals(url, shadowOf(modalPage).lastLoadedUrl)
        assertEquals(stripped, finishPage(modalPage))
        assertEquals(View.INVISIBLE, modal.findViewById<View>(R.id.shimmer_background).visibility)

        val contact = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        val contactPage = webView(contact)
        assertEquals(Config.Url.help, shadowOf(contactPage).lastLoadedUrl)
        assertEquals(stripped, finishPage(contactPage))
        assertEquals(View.INVISIBLE, contact.findViewById<View>(R.id.shimmer_background).visibility)
        // a failed image leaves the page; a failed page shows the warning
        shadowOf(contactPage).webViewClient.onReceivedError(contactPage, webRequest(Config.Url.help, mainFrame = false), null)
        assertEquals(View.GONE, contact.findViewById<View>(R.id.no_internet_warning).visibility)
        // The default webRequest counts as the main-frame request.
        shadowOf(contactPage).webViewClient.onReceivedError(contactPage, webRequest(Config.Url.help), null)
        assertEquals(View.VISIBLE, contact.findViewById<View>(R.id.no_internet_warning).visibility)
        // Besides the warning, the failed page itself is made invisible.
        assertEquals(View.INVISIBLE, contactPage.visibility)
    }
}
