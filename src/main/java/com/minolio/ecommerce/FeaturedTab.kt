/*
 * Adds a bottom-navigation tab that shows the featured web page inside a ContainerFragment. The
 * TabFactory extension creates the tab. Its lazily built navigator packs the target fragment class
 * and its arguments into a nested bundle, then asks the hosting BottomNavigationActivity to swap
 * the container in under fragmentKey. Reload and unload look the fragment up by that same key, so
 * they can only find it if swapFragments registered it under that tag.
 */
package com.minolio.ecommerce

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.featured.FeaturedTabFragment

fun TabFactory.Companion.createFeaturedTab() = FeaturedTab()

class FeaturedTab : Tab {
    override fun getTabUrl(): String {
        return Config.Url.featured
    }

    override var id: Int = 0
    // Joins the two simple class names, for example "ContainerFragmentFeaturedTab", so each tab
    // class gets its own fragment tag.
    override val fragmentKey: String
        get() = ContainerFragment::class.java.simpleName + this::class.java.simpleName


    override val menu: Tab.Menu
        get() = Tab.Menu(R.drawable.ic_gifts, R.string.featured_tab_title)

    override val navigator: TabNavigator
        get() = nav
    private val nav: TabNavigator by lazy {
        object : TabNavigator {

            override fun load(activity: AppCompatActivity) {
                // The caller must pass a BottomNavigationActivity, because this unchecked cast
                // throws for any other activity.
                val wlActivity: BottomNavigationActivity = activity as BottomNavigationActivity
                // This inner bundle is meant for FeaturedTabFragment itself and carries the page
                // URL, the title resource and the toolbar and header flags.
                val fragmentArgs = Bundle().apply {
                    putString("WEB_VIEW_URL", getTabUrl())
                    putInt("titleArg", R.string.featured_tab_title)
                    putBoolean("HAS_TOOLBAR", true)
                    putBoolean("HAS_HEADER", true)
                    putString("fragmentClass", FeaturedTabFragment::class.java.name)
                }
                // The outer bundle goes to the container, which receives the wrapped class name
                // and the inner bundle under "fragArgs".
                val args = Bundle().apply {
                    putString("fragmentClass", FeaturedTabFragment::class.java.name)
                    putBundle("fragArgs", fragmentArgs)
                }
                wlActivity.swapFragments(ContainerFragment::class.java, id, fragmentKey, args)
            }

            override fun reload(activity: AppCompatActivity) {
                val fragmentManager = activity.supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag(fragmentKey)
                // Detaching and then attaching in one transaction rebuilds the fragment's view on
                // the same instance; when no fragment has the tag yet, the method falls back to a
                // full load.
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
                // A detached fragment stays in the manager without a view, so a later reload can
                // attach it again.
                if (fragment != null){
                    fragmentManager.beginTransaction()
                        .detach(fragment)
                        .commit()
                } else return
            }

            override fun onBackPressed(activity: AppCompatActivity) = false
        }
    }
}
