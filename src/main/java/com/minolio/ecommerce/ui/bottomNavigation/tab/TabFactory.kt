package com.minolio.ecommerce.ui.bottomNavigation.tab

/**
 * Each tab adds its provider as an extension of [TabFactory.Companion], e.g. `TabFactory.createShopTab()`.
 */
class TabFactory private constructor() {
    companion object
}
