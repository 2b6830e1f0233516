/*
 * Tests the bottom navigation's tabs with Robolectric, signed in by a user id cookie unless start
 * is told otherwise. Each test reaches a tab's page fragment through its container and the
 * fragment's web view through the web frame, then drives the web view's clients by hand and checks
 * the loaded URL, the evaluated scripts, view visibility or the started activity. Delayed UI
 * changes are checked by advancing the paused main looper clock through idle(millis). Native login
 * is switched through a system property, and tearDown restores the default and clears cookies.
 */
package com.minolio.ecommerce

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.minolio.ecommerce.ui.account.AccountTabFragment
import com.minolio.ecommerce.ui.auth.NativeAuthActivity
import com.minolio.ecommerce.ui.auth.WebAuthActivity
import com.minolio.ecommerce.ui.blog.BlogTabFragment
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.featured.FeaturedTabFragment
import com.minolio.ecommerce.ui.help.HelpTabFragment
import com.minolio.ecommerce.ui.help.WebHelpFragment
import com.minolio.ecommerce.ui.shop.ShopTabFragment
import com.minolio.ecommerce.ui.wishList.WishListTabFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The tabs of the bottom navigation (signed in unless a test says otherwise): their fragments,
 * pages, script injection, pull to refresh, the no-internet view, sign-in and reselection.
 */
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /**
     * Expected on the first loads of the shop, wish list, account and blog pages; the featured and
     * help pages load without it.
     */
    private val tracking = "?utm_source=ecom_whitelabel&utm_medium=app"

    @After
    fun tearDown() {
        CookieManager.getInstance().removeAllCookies(null)
        System.clearProperty("remote_config.native_login_enabled")
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    private fun start(signedIn: Boolean = true): BottomNavigationActivity {
        // The cookie is set before the activity is built, so the tabs see a signed-in user from
        // their first load.
        if (signedIn) CookieManager.getInstance().setCookie(WLApplication.defaultURL, "user_id_V6=42")
        return Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().get().also { idle() }
    }

    /**
     * idleFor advances the main looper clock by millis and runs the tasks due by then; 0 runs only
     * tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun BottomNavigationActivity.select(index: Int) {
        // Item ids equal tab indexes here, so setting the id selects the tab at that index.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = index
        idle()
    }

    /** The fragment that the container of [tab] holds. */
    private fun BottomNavigationActivity.content(tab: Tab): Fragment =
        supportFragmentManager.findFragmentByTag(tab.fragmentKey)!!.childFragmentManager.fragments.single()

    /**
     * The web view is expected as the first child of the web frame.
     */
    private fun Fragment.webView() = requireView().findViewById<FrameLayout>(R.id.web_frame).getChildAt(0) as WebView

    private fun loaded(webView: WebView) = shadowOf(webView).lastLoadedUrl

    /** What the web view is given to run the script asset [name]. */
    private fun script(name: String) =
        "javascript:(${RuntimeEnvironment.getApplication().assets.open("js/$name").bufferedReader().readText()})()"

    @Test
    fun eachTabLoadsItsPageInAContainer() {
        val activity = start()
        // Pages are listed in tab order, so index i of the tab bar must show pages[i] with that
        // fragment class.
        val pages = listOf(
            ShopTabFragment::class to Config.Url.shop + tracking, WishListTabFragment::class to Config.Url.wishList + tracking,
            FeaturedTabFragment::class to Config.Url.featured, AccountTabFragment::class to Config.Url.account + tracking,
            WebHelpFragment::class to Config.Url.help)
        activity.tabBar.tabs.forEachIndexed { index, tab ->
            activity.select(index)
            val content = activity.content(tab)
            assertEquals(pages[index], content::class to loaded(content.webView()))
        }
    }

    @Test
    fun blogAndNativeHelpTabsLoadTheirFragments() {
        val activity = start()
        // The blog tab is built from TabFactory and loaded through its navigator instead of being
        // selected from the bar.
        val blog = TabFactory.createBlogTab()
        blog.navigator.load(activity)
        idle()
        val content = activity.content(blog)
        assertEquals(BlogTabFragment::class to Config.Url.blog + tracking, content::class to loaded(content.webView()))

        // The help tab gets id 3 before its navigator loads it.
        val help = TabFactory.createHelpTab().apply { id = 3 }
        help.navigator.load(activity)
        idle()
        assertEquals(HelpTabFragment::class, activity.content(help)::class)
    }

    @Test
    fun loadedPagesGetTheScriptsAndTheFirstStartsTheGaSession() {
        val activity = start()
        val shop = activity.content(activity.tabBar.tabs[0])
        val webView = shop.webView()
        val shimmer = shop.requireView().findViewById<View>(R.id.shimmer_background)
        assertEquals(View.VISIBLE, shimmer.visibility)

        // The shop page's commit runs the menu-item script, and the shimmer is hidden only after
        // 300 ms of looper time.
        shadowOf(webView).webViewClient.onPageCommitVisible(webView, webView.url)
        assertEquals(script("removeMenuItem.js"), shadowOf(webView).lastEvaluatedJavascript)
        idle(300)
        assertEquals(View.INVISIBLE, shimmer.visibility)
        // the first committed page starts the GA session, so later pages load without tracking
        activity.select(1)
        val wishList = activity.content(activity.tabBar.tabs[1]).webView()
        // The wish list loads without the tracking suffix because the shop's commit already
        // started the session.
        assertEquals(Config.Url.wishList, loaded(wishList))

        // the wish list runs its scripts one after another
        shadowOf(wishList).webViewClient.onPageFinished(wishList, wishList.url)
        // Each step reads the last script and calls its callback, which starts the next one, so
        // three steps record the scripts in order.
        val scripts = List(3) {
            shadowOf(wishList).lastEvaluatedJavascript.also { shadowOf(wishList).lastEvaluatedJavascriptCallback.onReceiveValue(null) }
        }
        assertEquals(listOf("removeHeader.js", "removeFooter.js", "removeLiveChat.js").map(::script), scripts)

        // the account page's four scripts end its loading: the shimmer stops
        activity.select(3)
        val account = activity.content(activity.tabBar.tabs[3])
        val accountPage = account.webView()
        shadowOf(accountPage).webViewClient.onPageFinished(accountPage, accountPage.url)
        // Four callbacks finish the account scripts; the loading shimmer is then checked after 300
        // ms.
        repeat(4) { shadowOf(accountPage).lastEvaluatedJavascriptCallback.onReceiveValue(null) }
        idle(300)
        assertEquals(View.INVISIBLE, account.requireView().findViewById<View>(R.id.shimmer_loading).visibility)
    }

    @Test
    fun aRecreatedTabViewShowsItsWebViewAgain() {
        val activity = start()
        val shop = activity.content(activity.tabBar.tabs[0])
        // Detaching and attaching rebuilds the fragment's view, and the new web frame must hold a
        // web view whose last loaded URL is still the tracked shop page.
        shop.parentFragmentManager.beginTransaction().detach(shop).commitNow()
        shop.parentFragmentManager.beginTransaction().attach(shop).commitNow()
        idle()
        assertEquals(Config.Url.shop + tracking, loaded(shop.webView()))
    }

    @Test
    fun aContainerWithoutChildArgumentsLoadsItsFragment() {
        val activity = start()
        // The container is given only FRAGMENT_CLASS_ARG, with no child arguments, yet still holds
        // a HelpTabFragment.
        activity.swapFragments(ContainerFragment::class.java, 5, "ContainerFragmentHelp",
            Bundle().apply { putString(ContainerFragment.FRAGMENT_CLASS_ARG, HelpTabFragment::class.java.name) })
        idle()
        assertEquals(HelpTabFragment::class, activity.supportFragmentManager.findFragmentByTag("ContainerFragmentHelp")!!
            .childFragmentManager.fragments.single()::class)
    }

    @Test
    fun cameraUploadHandsTheCameraAContentUri() {
        val activity = start()
        // Camera permission is granted so the chooser offers a camera capture intent.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val webView = activity.content(activity.tabBar.tabs[0]).webView()
        var uploaded: Array<Uri>? = null
        // true means the chooser was shown, and the callback stores the URIs handed back for
        // upload.
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, { uploaded = it }, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser's first initial intent is the camera capture, whose output is a content URI
        // of the app's file provider.
        val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content" to "com.minolio.ecommerce.fileprovider", photo.scheme to photo.authority)

        // the camera returns no data: the photo's URI is uploaded
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), uploaded?.toList())
    }

    @Test
    fun mainFrameErrorShowsNoInternetUntilPulledToRefresh() {
        val activity = start()
        val shop = activity.content(activity.tabBar.tabs[0])
        val webView = shop.webView()
        val noInternet = shop.requireView().findViewById<View>(R.id.no_internet_warning)
        val client = shadowOf(webView).webViewClient
        // An error outside the main frame leaves the warning gone; a main-frame error shows it and
        // hides the web view.
        client.onReceivedError(webView, webRequest(webView.url, mainFrame = false), null)
        assertEquals(View.GONE, noInternet.visibility)
        client.onReceivedError(webView, webRequest(webView.url, mainFrame = true), null)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(noInternet.visibility, webView.visibility))

        // A pull reloads the web view exactly once and hides the warning again.
        pull(shop.requireView().findViewById(R.id.swipe_refresh))
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(View.INVISIBLE, noInternet.visibility)
    }

    @Test
    fun signedOutWishListAndAccountGoToSignIn() {
        val activity = start(signedIn = false)
        // Native login is switched after start, so the choice of sign-in screen is read when a tab
        // is selected.
        nativeLogin(true)
        activity.select(1)
        val native = shadowOf(activity).nextStartedActivityForResult
        assertEquals(NativeAuthActivity::class.java.name to Config.Url.wishList,
            native.intent.component!!.className to native.intent.getStringExtra("URL_TO_REQUEST"))
        // The wish list tab's container is never added: selecting it signed out only starts
        // sign-in.
        assertNull(activity.supportFragmentManager.findFragmentByTag(activity.tabBar.tabs[1].fragmentKey))

        nativeLogin(false)
        activity.select(3)
        val web = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WebAuthActivity::class.java.name to Config.Url.account,
            web.intent.component!!.className to web.intent.getStringExtra("URL_TO_REQUEST"))
        // The account's web sign-in must use request code 2002.
        assertEquals(2002, web.requestCode)
    }

    @Test
    fun reselectingReloadsAndScrollsUpButTheShopOnlyScrolls() {
        val activity = start()
        // Reselecting the featured tab is expected to reload its own URL and scroll to 0 after
        // 1000 ms, while the shop keeps its current page and only scrolls.
        activity.select(2)
        val featured = activity.content(activity.tabBar.tabs[2]).webView()
        featured.loadUrl("https://www.lookfantastic.com/brands.list")
        featured.scrollY = 400
        activity.select(2)
        idle(1000)
        assertEquals(Config.Url.featured to 0, loaded(featured) to featured.scrollY)

        activity.select(0)
        val shop = activity.content(activity.tabBar.tabs[0]).webView()
        shop.loadUrl("https://www.lookfantastic.com/brands.list")
        shop.scrollY = 400
        activity.select(0)
        idle(1000)
        assertEquals("https://www.lookfantastic.com/brands.list" to 0, loaded(shop) to shop.scrollY)
    }

    private fun nativeLogin(enabled: Boolean) {
        System.setProperty("remote_config.native_login_enabled", enabled.toString())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    /** Calls what a finished pull of [layout] calls (the spinner animation that ends a pull is not drawn here). */
    private fun pull(layout: SwipeRefreshLayout) {
        // Reads the private mListener field and calls onRefresh directly, doing what a finished
        // pull would do.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }
}
