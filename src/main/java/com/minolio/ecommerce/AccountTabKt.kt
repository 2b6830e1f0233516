@file:JvmName("AccountTabKt")

package com.minolio.ecommerce

import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory

/**
 * Account Tab provider.
 */
fun TabFactory.Companion.createAccountTab() = AccountTab()
