package com.minolio.ecommerce.ui.bottomNavigation.tab

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A bottom navigation tab: its menu item, its navigator, and the URL and fragment tag it loads.
 */
interface Tab {

    /**
     * Matched by the tab bar navigator when navigating to a URL by tab id.
     */
    var id: Int

    val menu: Menu

    val navigator: TabNavigator

    val fragmentKey: String

    fun getTabUrl(): String

    /**
     * Icon and title of the tab's bottom navigation menu item.
     */
    class Menu(@DrawableRes val icon: Int, @StringRes val title: Int)
}
