/*
 * Builds the account preference list from an XML resource and wires four entries. Notification
 * settings opens the system screen for this app, sign out calls each provider's logout, app info
 * shows the installed version, and terms opens TermsAndConditionsActivity. All wiring happens in
 * onCreatePreferences, which looks up each entry by key before any listener or summary is set.
 */
package com.minolio.ecommerce.ui.account

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.onesignal.OneSignal
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.auth.FacebookAuthenticator
import com.minolio.ecommerce.ui.auth.GoogleAuthenticator
import com.minolio.ecommerce.ui.auth.TermsAndConditionsActivity
import com.minolio.ecommerce.ui.common.onLogoutPressed

class AccountSettingsFragment : PreferenceFragmentCompat() {

    private lateinit var notificationsPref: Preference
    private lateinit var authenticationPref: Preference
    private lateinit var appInfoPref: Preference
    private lateinit var tAndCsPref: Preference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.account_preferences)

        // Each key must exist in account_preferences, because a missing one makes the !! throw
        // when the screen is created.
        notificationsPref = preferenceManager.findPreference("notifications")!!
        authenticationPref = preferenceManager.findPreference("sign_out")!!
        appInfoPref = preferenceManager.findPreference("app_info")!!
        tAndCsPref = preferenceManager.findPreference("terms_and_conditions")!!

        val context = requireContext()
        // This runs after authenticationPref is assigned, since it writes that preference's title.
        signOutSetup(context)

        notificationsPref.setOnPreferenceClickListener {
            goToNotificationSettings(requireContext())
            true
        }

        authenticationPref.setOnPreferenceClickListener {
            logout()
            true
        }

        appInfoPref.summary = requireActivity().resources.getString(R.string.app_info_subtitle, getAppVersion(requireContext()))

        tAndCsPref.setOnPreferenceClickListener {
            val intent = Intent(activity, TermsAndConditionsActivity::class.java)
            activity?.startActivity(intent)

            true
        }
    }

    private fun goToNotificationSettings(context: Context) {
        val intent = Intent()
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        // Up to Android 7.1 the settings screen reads the package name and uid from these extras,
        // and later versions read the package from the framework's app package extra. The else-if
        // test is always true when it is reached.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName())
        }
        startActivity(intent)
    }

    private fun getAppVersion(context: Context): String {
        // Returns the empty string when the package cannot be found, so the summary shows no
        // version instead of failing.
        var result = ""
        try {
            result = context.packageManager.getPackageInfo(context.packageName,0).versionName
            return result
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return result
    }

    private fun signOutSetup(context: Context) {
        val title = SpannableString(context.getResources().getString(R.string.authentication_title))
        // The span runs from 0 to the title's length, so the whole title shows in red.
        title.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.red)), 0, title.length, 0)
        authenticationPref.title = title
    }

    private fun logout() {
        // The OneSignal tag is overwritten and logout is called on both social authenticators
        // before the shared onLogoutPressed runs, so the provider logouts start first.
        OneSignal.sendTag("Mail", "not set")
        FacebookAuthenticator(requireActivity()).logout()
        GoogleAuthenticator(requireActivity()).logout()
        onLogoutPressed(requireActivity())
    }
}
