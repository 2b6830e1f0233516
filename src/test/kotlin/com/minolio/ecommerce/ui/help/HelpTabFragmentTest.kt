/*
 * Checks the native help tab that BottomNavigationActivity shows when cs_chat_enabled is on, with
 * the flag set before each test and cleared after it. openHelpTab selects item 4, idles so the
 * fragment is attached, and returns the shell with its list. In that list, row 0 is live chat and
 * row 1 is contact us. The badge test stores an unread count with LivePersonStorage, then asks the
 * adapter for a fresh row 0, so each view reflects the count stored at that moment.
 */
package com.minolio.ecommerce.ui.help

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.liveperson.messaging.sdk.api.ConversationActivity
import com.minolio.ecommerce.R
import com.minolio.ecommerce.notifications.livePerson.LivePersonStorage
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The native help tab (remote config cs_chat_enabled): live chat with its unread badge, contact us.
 */
@RunWith(RobolectricTestRunner::class)
class HelpTabFragmentTest {

    @Before
    fun chatOn() = setChat("true")

    @After
    fun chatOff() = setChat(null)

    private fun setChat(value: String?) {
        // null clears the property instead of setting it, which returns the flag to its default.
        if (value == null) System.clearProperty("remote_config.cs_chat_enabled") else System.setProperty("remote_config.cs_chat_enabled", value)
        // The change only takes effect once fetched and activated, so this must run before the
        // shell is built.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    private fun openHelpTab(): Pair<BottomNavigationActivity, ListView> {
        val shell = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().get()
        shell.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = 4 // the help tab
        // Idling lets the tab switch and the fragment's view finish before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        return shell to shell.findViewById(android.R.id.list)
    }

    @Test
    fun optionsOpenContactUsAndTheLiveChat() {
        val (shell, list) = openHelpTab()
        // Row 1 starts ContactActivity and row 0 starts the LivePerson conversation.
        shadowOf(list).performItemClick(1)
        assertEquals(ContactActivity::class.java.name, shadowOf(shell).nextStartedActivity.component!!.className)
        shadowOf(list).performItemClick(0)
        assertEquals(ConversationActivity::class.java.name, shadowOf(shell).nextStartedActivity.component!!.className)
    }

    @Test
    fun liveChatBadgeShowsTheStoredUnreadCount() {
        val (shell, list) = openHelpTab()
        fun liveChatRow(unread: Int): View {
            LivePersonStorage(shell).setBadgeCount(unread)
            // No convertView is passed, so each row is freshly bound from the count stored just
            // before.
            return list.adapter.getView(0, null, list)
        }
        fun badge(unread: Int) = liveChatRow(unread).findViewById<TextView>(R.id.list_item_help_option_badge)
            .let { if (it.visibility == View.VISIBLE) it.text.toString() else "hidden" }

        assertEquals(shell.getString(R.string.live_chat), liveChatRow(0).findViewById<TextView>(R.id.list_item_help_option_title).text)
        // 0 hides the badge, 7 and 99 show as they are, and 100 is capped to 99+.
        assertEquals(listOf("hidden", "7", "99", "99+"), listOf(0, 7, 99, 100).map { badge(it) })
    }
}
