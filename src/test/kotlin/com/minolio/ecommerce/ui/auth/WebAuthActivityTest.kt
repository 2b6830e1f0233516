/*
 * Checks WebAuthActivity, which loads a sign-in page in a WebView and ends with RESULT_OK once a
 * navigation reaches a sign-in target. open() starts the screen with URL_TO_REQUEST and RETURN_URL
 * and takes the first child of web_frame as its WebView. navigate() then plays a navigation
 * through that view's own WebViewClient. Results are read from the activity's finishing state and
 * result intent, and from the login_ events logged to FirebaseAnalytics.
 */
package com.minolio.ecommerce.ui.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.minolio.ecommerce.R
import com.minolio.ecommerce.webRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Web sign-in: the page is loaded without tracking and a navigation to the sign-in target ends the screen.
 */
@RunWith(RobolectricTestRunner::class)
class WebAuthActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val home = "https://www.lookfantastic.com"
    private val returnUrl = "$home/wishlists.account"

    private fun open(url: String): Pair<WebAuthActivity, WebView> {
        val intent = Intent(context, WebAuthActivity::class.java).putExtra("URL_TO_REQUEST", url).putExtra("RETURN_URL", returnUrl)
        val activity = Robolectric.buildActivity(WebAuthActivity::class.java, intent).setup().get()
        // The WebView is taken to be child 0 of web_frame. A different child would fail the cast.
        return activity to activity.findViewById<FrameLayout>(R.id.web_frame).getChildAt(0) as WebView
    }

    /** The web view asks its client about a navigation to [url], then that page finishes. */
    private fun WebView.navigate(url: String) {
        val client = shadowOf(this).webViewClient
        // Both callbacks are called, in the order a real load would make them, so the screen's
        // handling runs whether it reacts while deciding the navigation or when the page finishes.
        client.shouldOverrideUrlLoading(this, webRequest(url))
        client.onPageFinished(this, url)
    }

    /**
     * Keeps only names that start with login_, so other events the app logs don't affect the
     * comparisons.
     */
    private fun loginEvents() = FirebaseAnalytics.getInstance(context).loggedEvents.map { it.name }.filter { it.startsWith("login_") }

    @Test
    fun reachingTheReturnToPageEndsWithTheReturnUrl() {
        val (activity, webView) = open("$home/login.jsp?returnTo=$home/accountHome.account&utm_source=ecom_whitelabel&utm_medium=app")
        // The utm_source and utm_medium parameters are dropped before loading and the returnTo
        // value is URL-encoded. The rest of the URL is kept.
        assertEquals("$home/login.jsp?returnTo=" + Uri.encode("$home/accountHome.account"), shadowOf(webView).lastLoadedUrl)

        // Reaching the page named in returnTo counts as a sign-in.
        webView.navigate("$home/accountHome.account")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(returnUrl, shadowOf(activity).resultIntent.getStringExtra("RETURN_URL"))
        assertEquals(listOf("login_success_web"), loginEvents())
    }

    @Test
    fun redirectUriAndSocialReturnsSignInAndErrorPagesAreLogged() {
        val login = "$home/login.jsp"
        // Each pair is a requested page and the navigation that must count as a sign-in from it.
        val signIns = listOf(
            "$login?redirect_uri=$home/x" to "$home/x", // the redirect_uri target
            login to "$home/#_=_", // Facebook's return to the home page
            login to "$login#" // Google's return to the requested page
        )
        // Each pair gets its own activity, so each must finish on its own. The failure message is
        // the URL that was navigated to.
        signIns.forEach { (page, next) ->
            val (activity, webView) = open(page)
            webView.navigate(next)
            assertTrue(next, activity.isFinishing)
        }

        val (activity, webView) = open(login)
        // A page that is not a target, and the login page with an error parameter, both leave the
        // screen open.
        webView.navigate("$home/other.page")
        webView.navigate("$login?error=bad")
        assertFalse(activity.isFinishing)
        // The analytics log spans the whole test: three successes, one per signIns entry, then one
        // failure for the error page. The unrelated page logs nothing.
        assertEquals(List(3) { "login_success_web" } + "login_failed_web", loginEvents())
    }
}
