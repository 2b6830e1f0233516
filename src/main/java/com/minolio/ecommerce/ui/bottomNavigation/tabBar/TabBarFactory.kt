/*
 * Assembles TabBar instances through a fluent builder that holds the initial tab id, tab list and
 * navigator until build, and defines the receiver that keeps a tab's LivePerson unread badge in
 * step with broadcast counts: each count is first stored, then the badge is redrawn from storage.
 */
package com.minolio.ecommerce.ui.bottomNavigation.tabBar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.liveperson.messaging.sdk.api.LivePerson
import com.minolio.ecommerce.notifications.livePerson.LivePersonNotificationUI
import com.minolio.ecommerce.notifications.livePerson.LivePersonStorage
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab

/**
 * Builds [TabBar]s: `TabBarFactory.builder(initialTabId).addTabs(tabs).addNavigator(navigator).build()`.
 */
class TabBarFactory private constructor() {

    class Builder(private val initialTabId: Int) {
        /**
         * With no addTabs call the bar gets no tabs and so no menu items.
         */
        private var tabs: List<Tab> = emptyList()
        private lateinit var navigator: TabBarNavigator

        fun addTabs(tabs: List<Tab>) = apply { this.tabs = tabs }

        fun addNavigator(navigator: TabBarNavigator) = apply { this.navigator = navigator }

        /**
         * Throws if no navigator was added.
         */
        fun build() = TabBar(initialTabId, tabs, navigator)
    }

    /**
     * Receives LivePerson's unread message count, stores it and shows it on the badge of the
     * menu item at [index].
     */
    class BadgeBroadcastReceiver(
        private val index: Int,
        private val activity: BottomNavigationActivity,
        private val bottomNavigationView: BottomNavigationView
    ) : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast lacking the extra counts as 0, which hides the badge.
            val count = intent.getIntExtra(LivePerson.ACTION_LP_UPDATE_NUM_UNREAD_MESSAGES_EXTRA, 0)
            // Stored before the update because updateBadge reads the count back from
            // LivePersonStorage, not from this intent.
            LivePersonStorage(context).setBadgeCount(count)
            LivePersonNotificationUI.updateBadge(index, activity, bottomNavigationView)
        }
    }

    companion object {
        fun builder(initialTabId: Int) = Builder(initialTabId)
    }
}
