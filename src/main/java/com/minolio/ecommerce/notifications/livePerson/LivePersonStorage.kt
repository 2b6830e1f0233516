package com.minolio.ecommerce.notifications.livePerson

import android.content.Context
import com.minolio.ecommerce.data.preferences.SharedPreferencesManager

/**
 * Keeps the LivePerson unread-message count shown on the help badges.
 */
class LivePersonStorage(context: Context) {
    private val preferences = SharedPreferencesManager(context, PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * 0 until a count has been stored.
     */
    fun getBadgeCount(): Int = preferences.getInt(BADGE_COUNT_KEY)

    fun setBadgeCount(count: Int) {
        preferences.put(BADGE_COUNT_KEY, count)
    }

    companion object {
        private const val PREFERENCES_NAME = "live_person"
        private const val BADGE_COUNT_KEY = "badge_count"
    }
}
