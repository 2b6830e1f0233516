/*
 * Supplies the blog tab of the bottom navigation with the same navigator pattern as the account
 * tab but no sign-in check. Loading always swaps in a ContainerFragment that hosts BlogTabFragment
 * on the blog URL, with HAS_TOOLBAR set to false. reload and unload find that fragment by
 * fragmentKey to reattach or detach it, and reload falls back to load when it is not there yet.
 */
package com.minolio.ecommerce

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.minolio.ecommerce.ui.blog.BlogTabFragment
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.WLCommons
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.common.isAppGASessionOn

/**
 * Blog Tab provider.
 */
fun TabFactory.Companion.createBlogTab() = BlogTab()

class BlogTab : Tab {

    override var id: Int = 0

    override val menu: Tab.Menu
        get() = Tab.Menu(R.drawable.ic_blog, R.string.blog_tab_title)

    @Suppress("UNUSED")
    override val navigator: TabNavigator by lazy {
        object : TabNavigator {
            override fun load(activity: AppCompatActivity) {
                // Throws ClassCastException unless the host is a BottomNavigationActivity; the
                // smart cast makes swapFragments reachable.
                activity as BottomNavigationActivity
                val fragArgs = Bundle().apply {
                    putString("WEB_VIEW_URL", getTabUrl())
                    putInt("titleArg", R.string.blog_tab_title)
                    // Unlike the account tab, the inner fragment's arguments carry HAS_TOOLBAR set
                    // to false.
                    putBoolean("HAS_TOOLBAR", false)
                    putString("fragmentClass", BlogTabFragment::class.java.name)
                }
                val args = Bundle().apply {
                    putString("fragmentClass", BlogTabFragment::class.java.name)
                    putBundle("fragArgs", fragArgs)
                }
                activity.swapFragments(ContainerFragment::class.java, id, fragmentKey, args)
            }

            override fun reload(activity: AppCompatActivity) {
                // Detach plus attach rebuilds the view of the fragment already tagged fragmentKey;
                // without one, load creates it.
                activity.supportFragmentManager.findFragmentByTag(fragmentKey)?.also {
                    activity.supportFragmentManager
                        .beginTransaction()
                        .detach(it)
                        .attach(it)
                        .commit()
                } ?: run { this.load(activity) }
            }

            override fun unload(activity: AppCompatActivity) {
                // Only detaches, so the fragment stays in the manager for a later reattach; no
                // tagged fragment means no transaction.
                activity.supportFragmentManager.findFragmentByTag(fragmentKey)?.also {
                    activity.supportFragmentManager
                        .beginTransaction()
                        .detach(it)
                        .commit()
                }
            }

            override fun onBackPressed(activity: AppCompatActivity): Boolean {
                return false
            }
        }
    }

    // The bare blog URL while isAppGASessionOn() is true, else the result of buildURLWithTracking
    // with null as the second argument.
    override fun getTabUrl(): String
        = when {
            isAppGASessionOn() -> Config.Url.blog
            else -> WLCommons.buildURLWithTracking(Config.Url.blog, null)
        }

    // Evaluates to "ContainerFragmentBlogTab", the tag shared by load, reload and unload.
    override val fragmentKey: String
        get() = ContainerFragment::class.java.simpleName + javaClass.simpleName
}
