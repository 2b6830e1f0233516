/*
 * Handles bottom-navigation events and URL navigation requests for the tab bar. Tab selection and
 * reselection look up tabs by menu item id, so each tab's list position must equal its menu item
 * id. URL requests go to login, sign-up, logout or social sharing first; otherwise they switch
 * tabs by setting selectedItemId. Setting selectedItemId fires the listener that
 * setupNavigationViewListeners installs, and that listener calls onTabSelected, so the listeners
 * must be set up before navigation works.
 */
package com.minolio.ecommerce

import android.net.Uri
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.minolio.ecommerce.common.SocialSharer
import com.minolio.ecommerce.ui.auth.authenticateUserNatively
import com.minolio.ecommerce.ui.auth.authenticateUserViaWeb
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.OnScrollUpListener
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBarNavigator
import com.minolio.ecommerce.ui.common.onLogoutPressed
import com.minolio.ecommerce.ui.common.webView.WebViewFragment

class TabBarNavigatorImpl(
    override val bottomNavigationView: BottomNavigationView,
    private val tabs: List<Tab>
) : TabBarNavigator {
    override fun <T> onTabSelected(activity: T, menuItem: MenuItem): Boolean where
            T : AppCompatActivity,
            T : OnScrollUpListener {
        // The list is indexed by menu item id, so an id outside the list throws. Returning true
        // keeps the tapped item shown as selected.
        return tabs[menuItem.itemId].let {
            it.navigator.load(activity)

            // The selected item always stays selected
            true
        }
    }

    override fun <T> onTabReselected(activity: T, menuItem: MenuItem)
            where T : AppCompatActivity,
                  T : OnScrollUpListener {
        // The shop tab scrolls the activity's content up. Other tabs reload their web view and
        // scroll it up.
        if (tabs[menuItem.itemId].fragmentKey.contains("ShopTab")) {
            activity.scrollUp()
        } else {
            val activeFragmentKey = tabs[menuItem.itemId].fragmentKey
            // This finds the fragment tagged with the tab's fragmentKey and takes its first child
            // fragment. If no fragment is found, or the child is not a WebViewFragment, the method
            // returns without doing anything.
            val activeFragment = activity.supportFragmentManager.fragments
                .find { it.tag == activeFragmentKey }
                ?.childFragmentManager
                ?.fragments
                ?.firstOrNull() as? WebViewFragment ?: return

            activeFragment.reload()
            activeFragment.scrollUp()
        }
    }

    override fun navigate(activity: AppCompatActivity, tabId: Int) {
        // This fires the selection listener, which then loads the tab through onTabSelected.
        bottomNavigationView.selectedItemId = tabId
    }

        override fun navigate(activity: AppCompatActivity, url: String, tabId: Int) {
        // The match is on tab.id, not on list position. With the shop tab at id -1, tabId 0
        // selects the second list entry. An unknown id returns without doing anything.
        val fragmentKey = tabs.find { it.id == tabId }?.fragmentKey ?: return
        // The fragment lookup and goTo are posted to the UI thread, so callers on other threads
        // can use this method.
        activity.runOnUiThread {
            activity.supportFragmentManager.fragments
                .find { it.tag == fragmentKey }
                ?.childFragmentManager
                ?.fragments
                ?.firstOrNull()
                ?.let { activeFragment ->
                    (activeFragment as? WebViewFragment)?.goTo(url)
                }
        }
    }

    override fun reset(activity: AppCompatActivity) {
        tabs.forEach {
            it.navigator.unload(activity)
        }
    }

    override fun authenticateViaWeb(
        activity: AppCompatActivity,
        url: String,
        returnTo: String?
    ) {
        activity.authenticateUserViaWeb(url, returnTo)
    }

    override fun authenticateViaNative(
        activity: AppCompatActivity,
        url: String,
        returnUrl: String?
    ) {
        activity.authenticateUserNatively(url, returnUrl)
    }

    override fun navigate(
        activity: AppCompatActivity,
        currentUrl: String?,
        requestedUrl: String?
    ): Boolean {
        // A return of false means the request was not handled here.
        if (currentUrl == null || requestedUrl == null) return false

        // This remote config flag decides between native and web authentication for both login and
        // sign-up URLs.
        val isNativeLoginEnabled = FirebaseRemoteConfig.getInstance().getBoolean("native_login_enabled")

        val requestedUri = Uri.parse(requestedUrl)

        // returnTo is read only from hierarchical URIs, because getQueryParameter throws on opaque
        // ones. A returnTo that contains either account path becomes null.
        val returnTo = requestedUri.takeIf { !it.isOpaque }?.getQueryParameter("returnTo")
            ?.takeIf { !it.contains("accountHome.account") && !it.contains("wishlists.account") }

        if (currentUrl == requestedUrl) {
            return false
        }

        // Branches are checked in order and the first match wins. Because contains ignores case, a
        // URL matching several patterns is treated as login before sign-up, logout or sharing.
        return when {
            requestedUrl.contains(Config.Url.login, ignoreCase = true) -> {
                if (isNativeLoginEnabled) {
                    authenticateViaNative(activity, requestedUrl, returnTo)
                } else {
                    authenticateViaWeb(activity, requestedUrl, returnTo)
                }
                true
            }
            requestedUrl.contains(Config.Url.signUp, ignoreCase = true) -> {
                if (isNativeLoginEnabled) {
                    authenticateViaNative(activity, requestedUrl, returnTo)
                } else {
                    authenticateViaWeb(activity, requestedUrl, returnTo)
                }
                true
            }
            requestedUrl.contains(Config.Url.logout, ignoreCase = true) -> {
                onLogoutPressed(activity)
                true
            }
            SocialSharer.isSocialUrl(Uri.parse(requestedUrl)) -> {
                SocialSharer.shareFromUri(Uri.parse(requestedUrl), activity)
                true
            }
            else -> {
                // A tab matches only when its URL equals requestedUrl exactly. Its list index is
                // then used as the menu item id.
                tabs.find { it.getTabUrl() == requestedUrl }?.let { tab ->
                    navigate(activity, tabs.indexOf(tab))
                    true
                } ?: if (
                    requestedUrl.equals(Config.Url.landing, ignoreCase = true) ||
                    requestedUrl.equals(Config.Url.landingWithSlash, ignoreCase = true)) {
                    // Don't try to navigate to the home page if you're already there
                    if (bottomNavigationView.selectedItemId == 0) {
                        // When item 0 is already selected, the method returns here without
                        // switching tabs.
                        return currentUrl == requestedUrl
                    }
                    navigate(activity, 0)
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun <T> setupNavigationViewListeners(activity: T)
            where T : AppCompatActivity,
                  T : OnScrollUpListener {
        bottomNavigationView.setOnNavigationItemSelectedListener {
            onTabSelected(activity, it)
        }
        bottomNavigationView.setOnNavigationItemReselectedListener { onTabReselected(activity, it) }
    }

    override fun onBackPressed(activity: AppCompatActivity): Boolean {
        // Back presses are never consumed here, so the caller's own back handling runs.
        return false
    }
}
