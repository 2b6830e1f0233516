/*
 * Adds the shop tab, which shows a web page in ShopTabFragment inside a ContainerFragment.
 * getTabUrl picks the base shop URL, and adds tracking when no GA session is on. On load, a
 * one-time start-up bundle on the activity's intent can replace that URL with a deep link tagged
 * with its origin. The bundle is then removed from the intent, so later loads use the normal URL.
 * Reload and unload work on the fragment registered under fragmentKey.
 */
package com.minolio.ecommerce

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.minolio.ecommerce.common.AppStartUpOrigin
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.WLCommons
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.common.isAppGASessionOn
import com.minolio.ecommerce.ui.shop.ShopTabFragment
import java.util.Locale

fun TabFactory.Companion.createShopTab(): Tab {
    return ShopTab()
}

class ShopTab : Tab {
    override var id: Int = 0
    override val fragmentKey: String
        get() = ContainerFragment::class.java.simpleName + this::class.java.simpleName

    override fun getTabUrl(): String {
        // With a GA session on, the plain URL is used; otherwise WLCommons adds tracking to it,
        // with null as the second argument.
        return if (isAppGASessionOn()) {
            Config.Url.shop
        } else {
            WLCommons.buildURLWithTracking(Config.Url.shop, null)
        }
    }


    override val menu: Tab.Menu
        get() = Tab.Menu(R.drawable.ic_bag, R.string.shop_tab_title)

    override val navigator: TabNavigator
        get() = nav

    private val nav: TabNavigator by lazy {
        object : TabNavigator {

            override fun load(activity: AppCompatActivity) {
                val wlActivity: BottomNavigationActivity = activity as BottomNavigationActivity
                val startUpIntent: Intent = wlActivity.intent
                var shopUrl = getTabUrl()
                // The start-up extra is used once: any later load, including the reload fallback,
                // goes back to getTabUrl.
                if (startUpIntent.hasExtra("START_UP_BUNDLE")) {
                    val dstUrlBundle = startUpIntent.getBundleExtra("START_UP_BUNDLE")
                    val dstUrl = dstUrlBundle.getString("START_UP_BUNDLE_URL")
                    if (dstUrl != null) {
                        // This cast needs START_UP_BUNDLE_SOURCE to hold an AppStartUpOrigin
                        // whenever a URL is present, and it throws if the source is absent.
                        val dstSource =
                            dstUrlBundle.getSerializable("START_UP_BUNDLE_SOURCE") as AppStartUpOrigin
                        // The origin's enum name, lowercased in the default locale, is passed as
                        // the third tracking argument.
                        shopUrl = WLCommons.buildURLWithTracking(
                            dstUrl,
                            null,
                            dstSource.name.toLowerCase(Locale.getDefault())
                        )
                    }
                    // The extra is removed even when it held no URL, so the default shop URL is
                    // used.
                    startUpIntent.removeExtra("START_UP_BUNDLE")
                }
                // Only the URL and the title go to the shop fragment, with no toolbar or header
                // flags.
                val fragmentArgs = Bundle().apply {
                    putString("WEB_VIEW_URL", shopUrl)
                    putInt("titleArg", R.string.shop_tab_title)
                }
                val args = Bundle().apply {
                    putString("fragmentClass", ShopTabFragment::class.java.name)
                    putBundle("fragArgs", fragmentArgs)
                }

                wlActivity.swapFragments(ContainerFragment::class.java, id, fragmentKey, args)
            }

            override fun reload(activity: AppCompatActivity) {
                val fragmentManager = activity.supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag(fragmentKey)
                // When the fragment exists, reattaching it rebuilds its view without rerunning the
                // start-up URL logic; otherwise the tab loads fresh.
                if (fragment != null) {
                    fragmentManager.beginTransaction()
                        .detach(fragment)
                        .attach(fragment)
                        .commit()
                } else {
                    load(activity)
                }
            }

            override fun unload(activity: AppCompatActivity) {
                val fragmentManager = activity.supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag(fragmentKey)
                // Detaching keeps the fragment in the manager so reload can attach it again;
                // nothing happens if it is absent.
                if (fragment != null) {
                    fragmentManager.beginTransaction()
                        .detach(fragment)
                        .commit()
                } else return
            }

            /**
             * Always returns false, leaving back navigation to the caller.
             */
            override fun onBackPressed(activity: AppCompatActivity) = false
        }
    }
}
