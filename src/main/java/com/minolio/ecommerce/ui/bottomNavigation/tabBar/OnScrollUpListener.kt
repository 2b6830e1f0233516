package com.minolio.ecommerce.ui.bottomNavigation.tabBar

/**
 * Implemented by screens that can scroll their content back to the top.
 */
interface OnScrollUpListener {
    fun scrollUp()
}
