/*
 * Adds a bottom-navigation tab that hosts HelpTabFragment inside a ContainerFragment and follows
 * the same load, reload and unload pattern as the other tabs. The navigator is created lazily on
 * first access, and then reused. It hands the hosting BottomNavigationActivity a bundle that names
 * the fragment class and nests its arguments, keyed by fragmentKey. Reload and unload then find
 * that fragment by the same tag through the support fragment manager.
 */
package com.minolio.ecommerce

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.help.HelpTabFragment

fun TabFactory.Companion.createHelpTab() = HelpTabTab()

class HelpTabTab : Tab {
    override fun getTabUrl(): String {
        return Config.Url.help
    }

    override var id: Int = 0
    // The tag is built from class names, here "ContainerFragmentHelpTabTab", so it stays stable
    // across instances of this tab.
    override val fragmentKey: String
        get() = ContainerFragment::class.java.simpleName + this::class.java.simpleName


    override val menu: Tab.Menu
        get() = Tab.Menu(R.drawable.ic_help, R.string.help_tab_title)

    override val navigator: TabNavigator
        get() = nav
    private val nav: TabNavigator by lazy {
        object : TabNavigator {

            override fun load(activity: AppCompatActivity) {
                val wlActivity: BottomNavigationActivity = activity as BottomNavigationActivity
                // Unlike the featured and shop tabs, this bundle passes no WEB_VIEW_URL and no
                // toolbar or header flags; only the title and the class name reach the help
                // fragment.
                val bundleArgs = Bundle().apply {
                    putInt("titleArg", R.string.help_tab_title)
                    putString("fragmentClass", HelpTabFragment::class.java.name)

                }
                val args = Bundle().apply {
                    putString("fragmentClass", HelpTabFragment::class.java.name)
                    putBundle("fragArgs", bundleArgs)
                }
                // The id is read at call time, so it must already be set when load runs.
                wlActivity.swapFragments(ContainerFragment::class.java, id, fragmentKey,args)
            }

            override fun reload(activity: AppCompatActivity) {
                val fragmentManager = activity.supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag(fragmentKey)
                // If a tagged fragment exists, it is reattached to refresh its view; otherwise the
                // tab loads from scratch.
                if (fragment != null){
                    fragmentManager.beginTransaction()
                        .detach(fragment)
                        .attach(fragment)
                        .commit()
                } else {
                    load(activity)
                }
            }

            override fun unload(activity: AppCompatActivity) {
                val fragmentManager = activity.supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag(fragmentKey)
                // Detaching keeps the fragment instance for later reattachment, and a missing
                // fragment is ignored.
                if (fragment != null){
                    fragmentManager.beginTransaction()
                        .detach(fragment)
                        .commit()
                } else return
            }
            /**
             * Back presses are never handled here.
             */
            override fun onBackPressed(activity: AppCompatActivity) = false
        }
    }
}
