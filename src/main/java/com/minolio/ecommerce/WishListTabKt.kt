@file:JvmName("WishListTabKt")

package com.minolio.ecommerce

import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory

/**
 * Returns the concrete WishListTab type rather than Tab.
 */
fun TabFactory.Companion.createWishListTab(): WishListTab {
    return WishListTab()
}
