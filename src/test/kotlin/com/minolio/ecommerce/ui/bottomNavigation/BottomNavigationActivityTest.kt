/*
 * Exercises BottomNavigationActivity, the shell whose bottom navigation switches among five tab
 * containers. Each container is a fragment tagged like ContainerFragmentShopTab that holds a
 * WebView. start() builds and sets up the activity, then idles the main looper so the first tab's
 * fragment is attached and its page is loaded. Helpers find a container by its tag, its single
 * WebView, and the last URL that view loaded. Other tests cover back handling, saved-state
 * restore, sign-in results for request 2002, and launches from a deep link, a OneSignal
 * notification and a LivePerson push. tearDown resets cs_chat_enabled and clears cookies, so later
 * tests start with the default tabs and a signed-out user.
 */
package com.minolio.ecommerce.ui.bottomNavigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.liveperson.messaging.sdk.api.ConversationActivity
import com.liveperson.messaging.sdk.api.LivePerson
import com.minolio.ecommerce.AccountTab
import com.minolio.ecommerce.Config
import com.minolio.ecommerce.FeaturedTab
import com.minolio.ecommerce.HelpTabTab
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ShopTab
import com.minolio.ecommerce.WLApplication
import com.minolio.ecommerce.WebHelpTab
import com.minolio.ecommerce.WishListTab
import com.minolio.ecommerce.notifications.livePerson.LivePersonPushNotificationHandler
import com.minolio.ecommerce.ui.auth.NativeAuthActivity
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The bottom navigation shell and the ways the app starts into it (deep link, OneSignal and LivePerson pushes).
 */
@RunWith(RobolectricTestRunner::class)
class BottomNavigationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fragment tags of the Shop and Featured containers.
     */
    private val shop = "ContainerFragmentShopTab"
    private val featured = "ContainerFragmentFeaturedTab"
    /**
     * The tracking query added to the default shop URL when the app opens normally.
     */
    private val tracking = "?utm_source=ecom_whitelabel&utm_medium=app"

    @After
    fun tearDown() {
        // Clearing the property and fetching again returns cs_chat_enabled to its default, so a
        // chat-enabled help tab from one test does not reach the next.
        System.clearProperty("remote_config.cs_chat_enabled")
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        CookieManager.getInstance().removeAllCookies(null)
    }

    /**
     * Runs pending main-looper work, such as fragment transactions after a tab change.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * After setup(), the idle lets the first tab's fragment attach and its page load.
     */
    private fun start(intent: Intent = Intent(app, BottomNavigationActivity::class.java)) =
        Robolectric.buildActivity(BottomNavigationActivity::class.java, intent).setup().also { idle() }

    private fun enableChat() {
        System.setProperty("remote_config.cs_chat_enabled", "true")
        // The value only takes effect once activated, so enableChat must be called before start().
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    private val BottomNavigationActivity.navigation get() = findViewById<BottomNavigationView>(R.id.bottom_navigation)

    /**
     * Selects each id in turn and idles once at the end. For example, select(2, 1) shows Featured
     * and then asks for the wish list.
     */
    private fun BottomNavigationActivity.select(vararg itemIds: Int) = itemIds.forEach { navigation.selectedItemId = it }.also { idle() }

    /**
     * !! fails the test if no fragment has that tag, e.g. a tab that was never selected.
     */
    private fun BottomNavigationActivity.container(key: String) = supportFragmentManager.findFragmentByTag(key)!!

    /**
     * single() requires exactly one WebView in the container's view tree.
     */
    private fun BottomNavigationActivity.webView(key: String) = webViews(container(key).requireView()).single()

    private fun BottomNavigationActivity.loadedUrl(key: String) = shadowOf(webView(key)).lastLoadedUrl

    /**
     * Depth-first walk of the view tree that collects every WebView in child order.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun tabBarLoadsTheSelectedTabsContainer() {
        val activity = start().get()
        assertEquals(listOf(ShopTab::class, WishListTab::class, FeaturedTab::class, AccountTab::class, WebHelpTab::class),
            activity.tabBar.tabs.map { it::class })
        val menu = activity.navigation.menu
        // The titles follow menu order, and the third tab, FeaturedTab, is titled Gifts.
        assertEquals(listOf("Shop", "Wish List", "Gifts", "Account", "Help"), (0 until menu.size()).map { menu.getItem(it).title })
        assertEquals(Config.Url.shop + tracking, activity.loadedUrl(shop))

        // Menu ids match positions here, so id 2 is the third item, Featured. Its URL is loaded
        // without the tracking query.
        activity.select(2)
        assertEquals(Config.Url.featured, activity.loadedUrl(featured))
        // Switching tabs hides the previous container but keeps it.
        assertEquals(listOf(false, true), listOf(activity.container(shop).isVisible, activity.container(featured).isVisible))
    }

    @Test
    fun backGoesToTheVisibleWebViewThenClosesTheApp() {
        val activity = start().get()
        val page = shadowOf(activity.webView(shop))
        // With history, a back press goes to the page's goBack and the app stays open.
        page.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)

        // Without history, the same back press finishes the activity.
        page.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeKeepsTheChosenTabAndSavedStateRestoresTheCurrentTabId() {
        val controller = start()
        controller.get().select(2)
        // Pausing and resuming must not put the selection back on Shop.
        controller.pause().resume()
        idle()
        assertEquals(2, controller.get().navigation.selectedItemId)
        val state = Bundle().also { controller.saveInstanceState(it) }
        assertEquals(1, state.getInt(BottomNavigationActivity.CURRENT_TAB_KEY)) // the Featured tab's id

        // selected as a menu item id (the documented tab-id arithmetic)
        val restored = Robolectric.buildActivity(BottomNavigationActivity::class.java).create(state).get()
        // Worked example: menu id 2 was saved as 1. After create(state) alone, both the tab bar
        // and the menu read 1, one less than the id that was selected.
        assertEquals(listOf(1, 1), listOf(restored.tabBar.currentTabId, restored.navigation.selectedItemId))
        // once the view has its own state back, resuming keeps the Featured tab
        assertEquals(2, Robolectric.buildActivity(BottomNavigationActivity::class.java).setup(state).get().navigation.selectedItemId)
    }

    /**
     * Featured shown, then Wish list tapped while signed out: the sign-in screen is started for result 2002.
     */
    private fun signInFromTheWishList(): ActivityController<BottomNavigationActivity> = start().also {
        // Featured is shown first. Asking for the wish list while signed out makes the shell start
        // NativeAuthActivity instead of showing the list.
        it.get().select(2, 1)
        val request = shadowOf(it.get()).nextStartedActivityForResult
        assertEquals(NativeAuthActivity::class.java.name to 2002, request.intent.component!!.className to request.requestCode)
    }

    /**
     * Acts out the return from the sign-in screen: pause, deliver the result for request 2002 with
     * its RETURN_URL extra, resume, then idle so the shell's reaction runs.
     */
    private fun ActivityController<BottomNavigationActivity>.signInResult(resultCode: Int, returnUrl: String?) {
        pause()
        // A null returnUrl still adds the extra, with a null value.
        shadowOf(get()).callOnActivityResult(2002, resultCode, Intent().putExtra("RETURN_URL", returnUrl))
        resume()
        idle()
    }

    @Test
    fun signInResultNavigatesToItsUrlOrReloadsTheTabs() {
        val url = "${WLApplication.defaultURL}/wishlists.account"
        signInFromTheWishList().apply {
            // A successful result that carries a URL loads that URL in the Featured container,
            // which is still the visible tab.
            signInResult(Activity.RESULT_OK, url)
            assertEquals(url, get().loadedUrl(featured))
        }
        signInFromTheWishList().apply {
            // A cancelled result ignores its URL: Featured keeps its own page and its container
            // stays attached.
            signInResult(Activity.RESULT_CANCELED, url)
            assertEquals(Config.Url.featured, get().loadedUrl(featured))
            assertFalse(get().container(featured).isDetached)
        }
        signInFromTheWishList().apply {
            // Sets this cookie on the default site before the result arrives, so the shell reads
            // the user as signed in when it reloads.
            CookieManager.getInstance().setCookie(WLApplication.defaultURL, "user_id_V6=1")
            // RESULT_OK with no URL takes the reload path instead of navigating anywhere.
            signInResult(Activity.RESULT_OK, null)
            // every tab unloaded, then the selected one (now signed in) loaded
            assertEquals(listOf(true, true, true),
                listOf(get().container(shop).isDetached, get().container(featured).isDetached,
                    get().container("ContainerFragmentWishListTab").isVisible))
        }
    }

    @Test
    fun deepLinkOnTheSiteOpensInTheShopTab() {
        val link = "${WLApplication.defaultURL}/brands/sample.list"
        // A link on the app's own site loads in the Shop tab with deeplink tracking parameters.
        assertEquals("$link?utm_source=deeplink&utm_medium=app",
            start(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get().loadedUrl(shop))
        // A link on another host is not followed, and the Shop tab opens on its usual page.
        assertEquals(Config.Url.shop + tracking,
            start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/brands/sample.list"))).get().loadedUrl(shop))
    }

    @Test
    fun oneSignalOpenStartsOnItsTabAndUrl() {
        val url = "${WLApplication.defaultURL}/help-centre.list/delivery"
        // Handled before the activity exists. The additionalData carries the tab index and URL the
        // shell then starts on.
        OneSignal.handleNotificationOpen(JSONObject().put("additionalData", JSONObject().put("tab", 4).put("url", url)))
        val activity = start().get()
        assertEquals(4, activity.navigation.selectedItemId)
        // With chat off, tab 4 is the web help container, and its URL gets one_signal_push
        // tracking parameters.
        assertEquals("$url?utm_source=one_signal_push&utm_medium=app", activity.loadedUrl("ContainerFragmentWebHelpTab"))
    }

    @Test
    fun livePersonPushOpensTheChatOnTheHelpTab() {
        // Chat must be on for tab 4 to be the native help tab.
        enableChat()
        val activity = start(Intent(app, BottomNavigationActivity::class.java).putExtra("OPENED_FROM_PUSH", true)).get()
        assertTrue(activity.tabBar.tabs[4] is HelpTabTab)
        assertEquals(4, activity.navigation.selectedItemId)
        // The push extra opens the LivePerson conversation as soon as the shell starts.
        assertEquals(ConversationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The handler's opened flag is cleared once the shell has handled the push.
        assertFalse(LivePersonPushNotificationHandler.notificationOpened)
    }

    @Test
    fun unreadCountBroadcastBadgesTheHelpTab() {
        enableChat()
        val activity = start().get()
        // The badge is looked up inside the fifth item view of the navigation menu's first child.
        val badge = (activity.navigation.getChildAt(0) as ViewGroup).getChildAt(4).findViewById<TextView>(R.id.badge)
        // Each count is broadcast as a LivePerson unread update and the badge is read after
        // idling: 5 shows as is, 100 is capped to 99+, and 0 hides the badge.
        val shown = listOf(5, 100, 0).map { count ->
            app.sendBroadcast(Intent(LivePerson.ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_ACTION)
                .putExtra(LivePerson.ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_EXTRA, count))
            idle()
            if (badge.visibility == View.VISIBLE) badge.text.toString() else "hidden"
        }
        assertEquals(listOf("5", "99+", "hidden"), shown)
    }
}
