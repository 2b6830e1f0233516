package com.minolio.ecommerce.ui.bottomNavigation.tab

import androidx.appcompat.app.AppCompatActivity

/**
 * Loads, reloads and unloads a tab's content in the hosting activity.
 */
interface TabNavigator {

    fun load(activity: AppCompatActivity)

    fun reload(activity: AppCompatActivity)

    fun unload(activity: AppCompatActivity)

    /**
     * Returns true when the tab consumed the back press.
     */
    fun onBackPressed(activity: AppCompatActivity): Boolean
}
