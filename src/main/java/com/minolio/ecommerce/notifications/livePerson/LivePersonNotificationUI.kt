package com.minolio.ecommerce.notifications.livePerson

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity

object LivePersonNotificationUI {
    /**
     * Shows the stored unread count on the badge of tab [tabIndex] ("99+" above 99) and hides it
     * at 0. Does nothing while the tab has no badge view yet.
     */
    fun updateBadge(tabIndex: Int, activity: BottomNavigationActivity, bottomNavigationView: BottomNavigationView) {
        val menuView = bottomNavigationView.getChildAt(0) as? BottomNavigationMenuView ?: return
        val itemView = menuView.getChildAt(tabIndex) as? BottomNavigationItemView ?: return
        val badge = itemView.findViewById<TextView>(R.id.badge) ?: return

        val count = LivePersonStorage(activity).getBadgeCount()
        if (count > 0) {
            badge.text = if (count > 99) "99+" else count.toString()
            badge.visibility = View.VISIBLE
        } else {
            badge.visibility = View.GONE
        }
    }
}
