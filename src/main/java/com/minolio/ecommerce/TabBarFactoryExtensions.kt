/*
 * Builds the bottom tab bar for the current site from the site code string resource. The code
 * picks one of two tab lists and passes the same list to both the builder and a
 * TabBarNavigatorImpl, so the navigator's list positions match the bar's tabs.
 */
package com.minolio.ecommerce

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBar
import com.minolio.ecommerce.ui.bottomNavigation.tabBar.TabBarFactory
import com.minolio.ecommerce.ui.common.correctHelpTab

fun TabBarFactory.Companion.createTabBar(
    initialTabId: Int = 0,
    bottomNavigationView: BottomNavigationView
): TabBar {
    // A code in the listed set gets five tabs with ids -1 to 3, including a featured tab; for
    // example "fr" gives shop, second tab, featured, account and help. Any other code gets four
    // tabs with ids -1 to 2, with no featured tab.
    val tabs = when (bottomNavigationView.resources.getString(R.string.site_code)) {
        "en", "fr", "de", "it", "es", "pt", "nl", "ru" -> {
            listOf(
                TabFactory.createShopTab().apply { id = -1 },

                when (bottomNavigationView.resources.getString(R.string.site_code)) {
                    "us" -> TabFactory.createBlogTab().apply { id = 0 }
                    "au" -> TabFactory.createBlogTab().apply { id = 0 }
                    else -> TabFactory.createWishListTab().apply { id = 0 }
                },

                TabFactory.createFeaturedTab().apply { id = 1 },
                TabFactory.createAccountTab().apply { id = 2 },
                correctHelpTab.apply { id = 3 }
            )
        }
        else -> {
            listOf(
                TabFactory.createShopTab().apply { id = -1 },

                when (bottomNavigationView.resources.getString(R.string.site_code)) {
                    "us" -> TabFactory.createBlogTab().apply { id = 0 }
                    "au" -> TabFactory.createBlogTab().apply { id = 0 }
                    else -> TabFactory.createWishListTab().apply { id = 0 }
                },

                TabFactory.createAccountTab().apply { id = 1 },
                correctHelpTab.apply { id = 2 }
            )
        }
    }

    // initialTabId defaults to 0 and is passed to the builder unchanged.
    return TabBarFactory.builder(initialTabId)
        .addTabs(tabs)
        .addNavigator(TabBarNavigatorImpl(bottomNavigationView, tabs))
        .build()
}
