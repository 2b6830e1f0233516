package com.minolio.ecommerce.ui.bottomNavigation.tabBar

import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab

/**
 * The tabs of the bottom navigation and the navigator that switches between them. Built by
 * [TabBarFactory.builder].
 */
class TabBar(
    val initialTabId: Int,
    val tabs: List<Tab>,
    val navigator: TabBarNavigator
) {

    /**
     * The id of the tab shown last, kept across saved instance state by the activity.
     */
    var currentTabId: Int = initialTabId

    /**
     * Adds one menu item per tab, whose item id is the tab's index in [tabs], and sets the
     * navigator's listeners on [bottomNavigationView]. The view starts with its first item
     * selected, and selecting that item again only counts as a reselection, so when it is the
     * initial tab, that tab is loaded here.
     */
    fun <T> setupBottomNavigationView(bottomNavigationView: BottomNavigationView, activity: T)
            where T : AppCompatActivity, T : OnScrollUpListener {
        tabs.forEachIndexed { index, tab ->
            bottomNavigationView.menu.add(Menu.NONE, index, index, tab.menu.title).setIcon(tab.menu.icon)
        }
        navigator.setupNavigationViewListeners(activity)
        if (bottomNavigationView.selectedItemId == initialTabId) {
            navigator.onTabSelected(activity, bottomNavigationView.menu.findItem(initialTabId))
        }
    }
}
