/*
 * Tests how the bottom navigation handles links from the shop's pages, either through
 * navigate(activity, currentUrl, requestedUrl) via go or through the shop web view's client. A
 * true result means the app handled the link by switching tabs or starting an activity, while
 * false leaves the web view to load it. Each test checks the selected tab, the started activity
 * and its extras, cookies or flags. Native login is switched through a system property followed by
 * fetchAndActivate, and tearDown clears that property and the cookies, then fetches again so later
 * tests see the default.
 */
package com.minolio.ecommerce

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.minolio.ecommerce.ui.auth.NativeAuthActivity
import com.minolio.ecommerce.ui.auth.WebAuthActivity
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.common.isUserAuthenticated
import com.minolio.ecommerce.ui.featured.FeaturedTabFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Links the shop's pages follow, as the web view client hands them to the bottom navigation's
 * [TabBarNavigatorImpl]: sign-in, logout, sharing, tabs and the landing page.
 */
@RunWith(RobolectricTestRunner::class)
class TabBarNavigatorImplTest {
    private val page = "https://www.lookfantastic.com/brands.list"

    @After
    fun tearDown() {
        CookieManager.getInstance().removeAllCookies(null)
        System.clearProperty("remote_config.native_login_enabled")
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /**
     * setup creates, starts and resumes the activity; the idle runs the posted fragment
     * transactions so the first tab's content exists.
     */
    private fun start() = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun BottomNavigationActivity.tabBarView() = findViewById<BottomNavigationView>(R.id.bottom_navigation)

    /**
     * currentUrl defaults to a shop page so a requested URL differs from it; the idle lets tab
     * switches and activity starts settle before checks.
     */
    private fun BottomNavigationActivity.go(requestedUrl: String?, currentUrl: String? = page) =
        navigate(this, currentUrl, requestedUrl).also { idle() }

    private fun nativeLogin(enabled: Boolean) {
        System.setProperty("remote_config.native_login_enabled", enabled.toString())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    @Test
    fun aTabsUrlInThePageSelectsThatTab() {
        val activity = start()
        // A tab's fragment is a container found by its fragmentKey, and the page fragment is that
        // container's single child.
        val shop = activity.supportFragmentManager.findFragmentByTag(activity.tabBar.tabs[0].fragmentKey)!!
            .childFragmentManager.fragments.single()
        val webView = shop.requireView().findViewById<FrameLayout>(R.id.web_frame).getChildAt(0) as WebView
        val client = shadowOf(webView).webViewClient

        // Returning true means the client kept the featured URL from the web view; tab index 2
        // shows up as item id 2.
        assertTrue(client.shouldOverrideUrlLoading(webView, webRequest(Config.Url.featured)))
        idle()
        assertEquals(2, activity.tabBarView().selectedItemId)
        assertTrue(activity.supportFragmentManager.findFragmentByTag(activity.tabBar.tabs[2].fragmentKey)!!
            .childFragmentManager.fragments.single() is FeaturedTabFragment)
        // any other page of the shop is left to the web view
        assertFalse(client.shouldOverrideUrlLoading(webView, webRequest(page)))
    }

    @Test
    fun loginAndSignUpOpenSignInWithTheReturnUrl() {
        val activity = start()
        val basket = "https://www.lookfantastic.com/basket.list"
        nativeLogin(true)
        // returnTo is URL-encoded, and the native sign-in is expected to get the full login URL as
        // URL_TO_REQUEST and the decoded basket URL as RETURN_URL.
        val login = "${Config.Url.login}?returnTo=${Uri.encode(basket)}"
        assertTrue(activity.go(login))
        // Sign-in is started for a result, so it is read from the for-result queue.
        val native = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(listOf(NativeAuthActivity::class.java.name, login, basket),
            listOf(native.component!!.className, native.getStringExtra("URL_TO_REQUEST"), native.getStringExtra("RETURN_URL")))

        // a return to the account or wish list pages is dropped
        nativeLogin(false)
        // With native login off, sign-up goes to WebAuthActivity, and a wish list returnTo gives
        // no RETURN_URL extra.
        val signUp = "${Config.Url.signUp}?returnTo=${Uri.encode(Config.Url.wishList)}"
        assertTrue(activity.go(signUp))
        val web = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(WebAuthActivity::class.java.name to signUp, web.component!!.className to web.getStringExtra("URL_TO_REQUEST"))
        assertNull(web.getStringExtra("RETURN_URL"))
    }

    @Test
    fun logoutClearsTheSessionAndRelaunchesTheShell() {
        // The cookie is set before start, so the activity starts with isUserAuthenticated true.
        CookieManager.getInstance().setCookie(WLApplication.defaultURL, "user_id_V6=42")
        val activity = start()
        assertTrue(isUserAuthenticated(activity.resources))

        assertTrue(activity.go(Config.Url.logout))
        assertFalse(isUserAuthenticated(activity.resources))
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(BottomNavigationActivity::class.java.name, relaunch.component!!.className)
        // The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun socialLinksAreSharedAndTheLandingPageSelectsTheFirstTab() {
        val activity = start()
        // The expected started activity's data is the store details link for the messaging app,
        // not the requested link.
        assertTrue(activity.go("whatsapp://send?text=Hi"))
        assertEquals("market://details?id=com.whatsapp", shadowOf(activity).nextStartedActivity.dataString)

        // Selecting tab 2 first means the landing URL has to switch the bar back to index 0.
        activity.tabBarView().selectedItemId = 2
        assertTrue(activity.go(Config.Url.landingWithSlash))
        assertEquals(0, activity.tabBarView().selectedItemId)
        // on the first tab already, the same page, or no URL: left to the web view
        assertFalse(activity.go(Config.Url.landing))
        assertFalse(activity.go(page, currentUrl = page))
        // A null requested URL is not handled, nor is a null current URL on the next line.
        assertFalse(activity.go(null))
        assertFalse(activity.go(page, currentUrl = null))
    }
}
