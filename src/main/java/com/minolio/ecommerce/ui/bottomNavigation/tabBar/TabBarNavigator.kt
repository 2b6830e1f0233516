package com.minolio.ecommerce.ui.bottomNavigation.tabBar

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.ui.bottomNavigation.navigation.UrlNavigator

/**
 * Switches, reloads and resets the tabs of a [BottomNavigationView], and routes URLs to tabs or
 * sign-in.
 */
interface TabBarNavigator : UrlNavigator {

    val bottomNavigationView: BottomNavigationView

    fun <T> onTabSelected(activity: T, menuItem: MenuItem): Boolean
            where T : AppCompatActivity, T : OnScrollUpListener

    fun <T> onTabReselected(activity: T, menuItem: MenuItem)
            where T : AppCompatActivity, T : OnScrollUpListener

    fun navigate(activity: AppCompatActivity, tabId: Int)

    fun navigate(activity: AppCompatActivity, url: String, tabId: Int)

    fun reset(activity: AppCompatActivity)

    fun authenticateViaWeb(activity: AppCompatActivity, url: String, returnTo: String?)

    fun authenticateViaNative(activity: AppCompatActivity, url: String, returnUrl: String?)

    /**
     * Sets the view's select and reselect listeners to [onTabSelected] and [onTabReselected].
     */
    fun <T> setupNavigationViewListeners(activity: T)
            where T : AppCompatActivity, T : OnScrollUpListener

    fun onBackPressed(activity: AppCompatActivity): Boolean
}
