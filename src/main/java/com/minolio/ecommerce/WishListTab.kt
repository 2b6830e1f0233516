/*
 * Defines the wish list bottom-navigation tab, which shows WishListTabFragment inside a
 * ContainerFragment only for an authenticated user. For anyone else, load starts a login instead,
 * choosing the native or the web flow from the "native_login_enabled" remote config flag and
 * passing the tab URL to it. Reload and unload detach and reattach the fragment stored under
 * fragmentKey, and reload falls back to load when none exists. getTabUrl adds tracking to the wish
 * list URL only when no GA session is active.
 */
package com.minolio.ecommerce

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.minolio.ecommerce.ui.auth.authenticateUserNatively
import com.minolio.ecommerce.ui.auth.authenticateUserViaWeb
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.WLCommons
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.common.isAppGASessionOn
import com.minolio.ecommerce.ui.common.isUserAuthenticated
import com.minolio.ecommerce.ui.wishList.WishListTabFragment

/**
 * Returns the concrete WishListTab type rather than Tab, so callers can reach its members
 * directly.
 */
fun TabFactory.Companion.createWishListTab(): WishListTab {
    return WishListTab()
}

class WishListTab : Tab {
    override var id: Int = 0
    override val menu: Tab.Menu get() =
        Tab.Menu(R.drawable.ic_wishlist, R.string.wish_list_tab_title)

    private val nav by lazy {
        object : TabNavigator {
            override fun load(activity: AppCompatActivity) {

                // Authentication is checked on every load, so reload with no existing fragment can
                // also send the user to login.
                if (isUserAuthenticated(activity.resources)) {
                    // The activity must be a BottomNavigationActivity, otherwise the cast throws.
                    val bav = activity as BottomNavigationActivity

                    val args = Bundle()
                    args.putString("WEB_VIEW_URL", getTabUrl())
                    args.putInt("titleArg", R.string.wish_list_tab_title)
                    // "fragmentClass" is placed in both the inner and outer bundles, while
                    // "HAS_TOOLBAR" goes only to the inner one.
                    args.putBoolean("HAS_TOOLBAR", true)
                    args.putString("fragmentClass", WishListTabFragment::class.java.name)

                    val fragmentArgs = Bundle()
                    fragmentArgs.putString("fragmentClass", WishListTabFragment::class.java.name)
                    fragmentArgs.putBundle("fragArgs", args)

                    bav.swapFragments(ContainerFragment::class.java, id, fragmentKey, fragmentArgs)
                } else {
                    val remoteConfig = FirebaseRemoteConfig.getInstance()
                    // getBoolean yields false when the key has no value, so the web login below is
                    // the fallback when neither a default nor a fetched value exists.
                    val nativeLoginEnabled = remoteConfig.getBoolean("native_login_enabled")

                    if (nativeLoginEnabled) {
                        activity.authenticateUserNatively(getTabUrl(), null)
                    } else {
                        activity.authenticateUserViaWeb(getTabUrl())
                    }
                }
            }

            /**
             * An existing fragment is reattached without a new authentication check; only the load
             * path re-checks.
             */
            override fun reload(activity: AppCompatActivity) {
                val currentFrag: Fragment? = activity.supportFragmentManager
                    .findFragmentByTag(fragmentKey)
                if (currentFrag != null) {
                    activity.supportFragmentManager.beginTransaction()
                        .detach(currentFrag)
                        .attach(currentFrag)
                        .commit()
                } else {
                    load(activity)
                }
            }

            /**
             * Detaching keeps the fragment in the manager for a later reattach; nothing happens
             * when no fragment has that tag.
             */
            override fun unload(activity: AppCompatActivity) {
                val currentFrag = activity.supportFragmentManager.findFragmentByTag(fragmentKey)
                if (currentFrag != null) {
                    activity.supportFragmentManager.beginTransaction()
                        .detach(currentFrag)
                        .commit()
                }
            }

            /**
             * Always returns false, so this tab never consumes a back press.
             */
            override fun onBackPressed(activity: AppCompatActivity): Boolean {
                return false
            }
        }
    }

    override val navigator: TabNavigator get() {
        return nav
    }

    /**
     * This URL is used both for the web view and for either login call, so tracking is added or
     * left out in all three places alike.
     */
    override fun getTabUrl(): String {
        return if (isAppGASessionOn()) {
            Config.Url.wishList
        } else {
            WLCommons.buildURLWithTracking(Config.Url.wishList, null)
        }
    }

    /**
     * Gives "ContainerFragmentWishListTab", distinct from other tab classes' keys and the same for
     * every instance of this class.
     */
    override val fragmentKey: String get() {
        return ContainerFragment::class.java.simpleName + this.javaClass.simpleName
    }
}
