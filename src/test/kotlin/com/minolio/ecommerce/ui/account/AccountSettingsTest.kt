/*
 * Tests the account settings screen for a signed-in user. It covers reaching the screen from the
 * account tab of the bottom-navigation shell, the app-info, notifications and terms preferences,
 * and signing out. Each test starts signed in through setUserAuthenticated and clears web cookies
 * afterwards. Preferences are looked up by key on the settings fragment, and started activities
 * are read from the activity shadows.
 */
package com.minolio.ecommerce.ui.account

import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.preference.Preference
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.auth.TermsAndConditionsActivity
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.common.isUserAuthenticated
import com.minolio.ecommerce.ui.common.opaqueKey
import com.minolio.ecommerce.ui.common.setUserAuthenticated
import com.onesignal.OneSignal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The account tab's settings: notifications, sign out, app version, terms.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = setUserAuthenticated(context.resources, "token", opaqueKey(context.resources))

    @After
    fun signOut() = CookieManager.getInstance().removeAllCookies(null)

    /**
     * Returns the activity and a lookup that fails the test, through !!, when a key has no
     * preference.
     */
    private fun openSettings(): Pair<AccountSettingsActivity, (String) -> Preference> {
        val settings = Robolectric.buildActivity(AccountSettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.account_settings_fragment) as AccountSettingsFragment
        return settings to { key -> fragment.findPreference<Preference>(key)!! }
    }

    @Test
    fun accountTabMenuOpensTheSettings() {
        val shell = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().get()
        shell.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = 3 // the account tab
        // Idling lets the posted tab switch finish before the menu item is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(shell).clickMenuItem(R.id.account_settings))
        assertEquals(AccountSettingsActivity::class.java.name, shadowOf(shell).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsShowTheVersionAndOpenNotificationsAndTerms() {
        val (settings, preference) = openSettings()
        assertEquals("Version 1.0", preference("app_info").summary.toString())

        preference("notifications").performClick()
        val notifications = shadowOf(settings).nextStartedActivity
        // Notifications open the system's per-app notification settings for this package.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.action)
        assertEquals(context.packageName, notifications.getStringExtra("android.provider.extra.APP_PACKAGE"))

        preference("terms_and_conditions").performClick()
        // The intent the terms preference started is fed to a real TermsAndConditionsActivity to
        // see which page its web view loads.
        val terms = Robolectric.buildActivity(TermsAndConditionsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals("https://www.lookfantastic.com/info/terms-and-conditions.list",
            shadowOf(terms.findViewById<WebView>(R.id.activity_terms_and_conditions_webView)).lastLoadedUrl)
    }

    @Test
    fun signOutClearsTheSessionAndRelaunchesTheShell() {
        val (settings, preference) = openSettings()
        assertTrue(isUserAuthenticated(context.resources))
        assertEquals("Sign Out", preference("sign_out").title.toString())
        // A tag set beforehand shows that sign-out resets the tags, so Mail afterwards reads "not
        // set".
        OneSignal.sendTag("Mail", "ann@example.com")
        preference("sign_out").performClick()

        assertFalse(isUserAuthenticated(context.resources))
        var mail: String? = null
        OneSignal.getTags { mail = it.getString("Mail") }
        assertEquals("not set", mail)
        assertTrue(settings.isFinishing)
        val shell = shadowOf(settings).nextStartedActivity
        assertEquals(BottomNavigationActivity::class.java.name, shell.component!!.className)
        // Masking isolates CLEAR_TOP, since other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, shell.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
