@file:JvmName("WebHelpTabKt")

package com.minolio.ecommerce

import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory

/**
 * Lets callers obtain this tab through TabFactory.
 */
fun TabFactory.Companion.createWebHelpTab(): Tab {
    return WebHelpTab()
}
