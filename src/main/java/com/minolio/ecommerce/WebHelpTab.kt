/*
 * Defines the Help bottom-navigation tab, which shows Config.Url.help in a WebHelpFragment hosted
 * inside a ContainerFragment. The lazily built navigator loads the tab by asking
 * BottomNavigationActivity to swap in that container under fragmentKey. Reload detaches and
 * reattaches the existing fragment, and unload only detaches it. A "START_UP_BUNDLE" extra on the
 * activity intent can replace the URL for one load and is then removed.
 */
package com.minolio.ecommerce

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.minolio.ecommerce.common.AppStartUpOrigin
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.WLCommons
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.help.WebHelpFragment

import java.util.Locale

/**
 * Each call builds a new tab, so id starts at 0 on every instance.
 */
fun TabFactory.Companion.createWebHelpTab(): Tab {
    return WebHelpTab()
}

class WebHelpTab : Tab {
    override var id: Int = 0
    override val menu: Tab.Menu get() =
        Tab.Menu(R.drawable.ic_help, R.string.help_tab_title)

    /**
     * One navigator per tab instance, created on first access; it reads this tab's id, fragmentKey
     * and getTabUrl each time it runs.
     */
    private val nav by lazy {
        object : TabNavigator {
            /**
             * The activity must be a BottomNavigationActivity, otherwise the cast throws.
             */
            override fun load(activity: AppCompatActivity) {
                Log.d("TABBERS", getTabUrl())
                val bav = activity as BottomNavigationActivity
                var url = getTabUrl()
                if (activity.intent.hasExtra("START_UP_BUNDLE")) {
                    val startUpBundle = activity.intent.getBundleExtra("START_UP_BUNDLE")
                    val startUpUrl = startUpBundle.getString("START_UP_BUNDLE_URL")

                    startUpUrl?.let {
                        // The origin constant's name is lowercased and passed as the tracking
                        // value together with the start-up URL.
                        val startUpSource = startUpBundle.getSerializable("START_UP_BUNDLE_SOURCE") as AppStartUpOrigin
                        val startUpName = startUpSource.name.toLowerCase(Locale.getDefault())
                        url = WLCommons.buildURLWithTracking(startUpUrl, null, startUpName)
                    }

                    // The extra is removed even when it held no URL, so later loads, including
                    // reload with no fragment found, use the plain help URL.
                    activity.intent.removeExtra("START_UP_BUNDLE")
                }

                // The inner bundle holds the web view's URL and title; the outer one names the
                // class ContainerFragment should host and carries the inner bundle as "fragArgs".
                val args = Bundle()
                args.putString("WEB_VIEW_URL", url)
                args.putInt("titleArg", R.string.help_tab_title)

                val fragmentArgs = Bundle()
                fragmentArgs.putString("fragmentClass", WebHelpFragment::class.java.name)
                fragmentArgs.putBundle("fragArgs", args)
                bav.swapFragments(ContainerFragment::class.java, id, fragmentKey, fragmentArgs)
            }

            /**
             * Detach followed by attach rebuilds the view of the same fragment instance; with no
             * fragment under the tag, a full load is done instead.
             */
            override fun reload(activity: AppCompatActivity) {
                val currentFrag: Fragment? = activity.supportFragmentManager
                    .findFragmentByTag(fragmentKey)
                if (currentFrag != null) {
                    activity.supportFragmentManager.beginTransaction()
                        .detach(currentFrag)
                        .attach(currentFrag)
                        .commit()
                } else {
                    load(activity)
                }
            }

            /**
             * Detaching keeps the fragment in the manager so reload can reattach it; nothing
             * happens when no fragment has that tag.
             */
            override fun unload(activity: AppCompatActivity) {
                val currentFrag = activity.supportFragmentManager.findFragmentByTag(fragmentKey)
                if (currentFrag != null) {
                    activity.supportFragmentManager.beginTransaction()
                        .detach(currentFrag)
                        .commit()
                }
            }

            override fun onBackPressed(activity: AppCompatActivity): Boolean {
                return false
            }
        }
    }

    override val navigator: TabNavigator get() {
        return nav
    }

    override fun getTabUrl(): String {
        return Config.Url.help
    }

    /**
     * Gives "ContainerFragmentWebHelpTab", which differs between tab classes but is the same for
     * every instance of this class.
     */
    override val fragmentKey: String get() {
        return ContainerFragment::class.java.simpleName + this.javaClass.simpleName
    }
}
