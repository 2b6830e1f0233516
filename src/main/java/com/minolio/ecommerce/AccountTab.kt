/*
 * Supplies the account tab of the bottom navigation, with its icon, title and a navigator that
 * runs when the tab is used. On load, an authenticated user gets a ContainerFragment hosting
 * AccountTabFragment on the account URL. Anyone else is sent to a native or web sign-in flow,
 * chosen by the remote config flag "native_login_enabled". The hosted fragment is found again by
 * the tag fragmentKey, which reload and unload use to reattach or detach it.
 */
package com.minolio.ecommerce

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.minolio.ecommerce.ui.account.AccountTabFragment
import com.minolio.ecommerce.ui.auth.authenticateUserNatively
import com.minolio.ecommerce.ui.auth.authenticateUserViaWeb
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabNavigator
import com.minolio.ecommerce.ui.common.WLCommons
import com.minolio.ecommerce.ui.common.container.ContainerFragment
import com.minolio.ecommerce.ui.common.isAppGASessionOn
import com.minolio.ecommerce.ui.common.isUserAuthenticated

/**
 * Account Tab provider.
 */
fun TabFactory.Companion.createAccountTab() = AccountTab()

class AccountTab : Tab {

    // Mutable so it can be assigned after construction; load reads it at call time and passes it
    // to swapFragments.
    override var id: Int = 0

    override val menu: Tab.Menu
        get() = Tab.Menu(R.drawable.ic_account, R.string.account_tab_title)

    @Suppress("UNUSED")
    override val navigator: TabNavigator by lazy {
        object : TabNavigator {
            override fun load(activity: AppCompatActivity) {
                if (isUserAuthenticated(activity.resources)) {
                    // Throws ClassCastException if the hosting activity is not a
                    // BottomNavigationActivity; otherwise it smart-casts activity so swapFragments
                    // can be called.
                    activity as BottomNavigationActivity
                    // fragArgs are the inner fragment's arguments; they are nested under
                    // "fragArgs" in args, which ContainerFragment receives together with the class
                    // name to host.
                    val fragArgs = Bundle().apply {
                        putString("WEB_VIEW_URL", getTabUrl())
                        putInt("titleArg", R.string.account_tab_title)
                        putString("fragmentClass", AccountTabFragment::class.java.name)
                    }
                    val args = Bundle().apply {
                        putString("fragmentClass", AccountTabFragment::class.java.name)
                        putBundle("fragArgs", fragArgs)
                    }
                    activity.swapFragments(
                        ContainerFragment::class.java, id, fragmentKey, args
                    )
                } else {
                    // The flag is read on every load of a signed-out user, and Firebase Remote
                    // Config returns false when no value is set, which leads to the web flow.
                    if (FirebaseRemoteConfig.getInstance().getBoolean("native_login_enabled")) {
                        activity.authenticateUserNatively(getTabUrl(), null)
                    } else {
                        activity.authenticateUserViaWeb(getTabUrl())
                    }
                }
            }

            override fun reload(activity: AppCompatActivity) {
                // Detach then attach in one transaction rebuilds the existing fragment's view
                // without a new instance; with no fragment under that tag it falls back to load,
                // which repeats the sign-in check.
                activity.supportFragmentManager.findFragmentByTag(fragmentKey)?.also {
                    activity.supportFragmentManager
                        .beginTransaction()
                        .detach(it)
                        .attach(it)
                        .commit()
                } ?: run { this.load(activity) }
            }

            /**
             * Detach keeps the fragment and its state in the manager so reload can reattach it;
             * nothing happens when no fragment has the tag.
             */
            override fun unload(activity: AppCompatActivity) {
                activity.supportFragmentManager.findFragmentByTag(fragmentKey)?.also {
                    activity.supportFragmentManager
                        .beginTransaction()
                        .detach(it)
                        .commit()
                }
            }

            /**
             * Returning false leaves back handling to the caller.
             */
            override fun onBackPressed(activity: AppCompatActivity): Boolean {
                return false
            }
        }
    }

    // The plain account URL is used while isAppGASessionOn() is true; otherwise it goes through
    // buildURLWithTracking with null as the second argument.
    override fun getTabUrl(): String
        = when {
            isAppGASessionOn() -> Config.Url.account
            else -> WLCommons.buildURLWithTracking(Config.Url.account, null)
        }

    // For this class it yields "ContainerFragmentAccountTab", so each tab class gets its own tag.
    override val fragmentKey: String
        get() = ContainerFragment::class.java.simpleName + javaClass.simpleName
}
