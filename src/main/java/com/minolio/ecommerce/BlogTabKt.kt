@file:JvmName("BlogTabKt")

package com.minolio.ecommerce

import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory

/**
 * Blog Tab provider.
 */
fun TabFactory.Companion.createBlogTab() = BlogTab()
