/*
 * Sets up process-wide URLs and the third-party SDKs when the application process starts. onCreate
 * fills the companion URLs from resources, starts Facebook, then Firebase and OneSignal in
 * initialiseLibs, then LivePerson in initialiseMessaging, then the Gemini client IDs, and finally
 * applies remote config defaults and settings. A successful LivePerson start is reported through
 * EventManager and then starts FirebaseRegistrationIntentService, while a failure only sends an
 * event. onConfigurationChanged recomputes defaultURL and the Gemini IDs so that values read
 * through resources follow the new configuration.
 */
package com.minolio.ecommerce

import android.content.Context
import android.content.Intent
import android.content.res.Configuration

import androidx.multidex.MultiDexApplication

import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.liveperson.infra.InitLivePersonProperties
import com.liveperson.infra.MonitoringInitParams
import com.liveperson.infra.callbacks.InitLivePersonCallBack
import com.liveperson.messaging.sdk.api.LivePerson
import com.onesignal.OneSignal
import com.minolio.ecommerce.events.Event
import com.minolio.ecommerce.events.EventManager
import com.minolio.ecommerce.gravity.common.GravitySiteProperties
import com.minolio.ecommerce.notifications.OneSignalHandler
import com.minolio.ecommerce.notifications.livePerson.FirebaseRegistrationIntentService
import com.minolio.ecommerce.ui.common.WLCommons
import com.minolio.ecommerce.ui.common.initialiseGeminiClientUserAndSessionIDs

class WLApplication : MultiDexApplication() {
    /**
     * Static state shared across the app; defaultURL and featuredUrl are set here in onCreate, and
     * defaultURL is set again on every configuration change.
     */
    companion object {
        var featuredUrl = ""
        var defaultURL = ""
        var appHasStarted: Boolean = false
    }

    override fun onCreate() {
        super.onCreate()
        // The returned instance is discarded, so the call is made only for whatever set-up
        // getInstance does with the application context before the other libraries start.
        GravitySiteProperties.getInstance(applicationContext)

        defaultURL = WLCommons.buildURL(resources.getString(R.string.base_url), applicationContext)
        featuredUrl = resources.getString(R.string.featured_tab_url)

        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.fullyInitialize()
        initialiseLibs()
        initialiseMessaging()
        // Remote config defaults and settings are applied after initialiseLibs, so the 300-second
        // interval and 10-second timeout are set after the fetchAndActivate already started there.
        initialiseGeminiClientUserAndSessionIDs(applicationContext)
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(300)
            .setFetchTimeoutInSeconds(10)
            .build()
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        defaultURL = WLCommons.buildURL(resources.getString(R.string.base_url), applicationContext)
        initialiseGeminiClientUserAndSessionIDs(applicationContext)
    }

    private fun initialiseLibs() {
        // Firebase
        val context = this
        // Initialising the default Firebase app first lets the Firebase getInstance calls below
        // use it.
        FirebaseApp.initializeApp(context)
        FirebaseAnalytics.getInstance(context)
        // The token arrives asynchronously; the shared listener object passes it on to OneSignal,
        // which is initialised only a few lines later.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(InitialiseLibsTokenListener)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        // Notifications
        OneSignal.startInit(context)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .setNotificationOpenedHandler(OneSignalHandler())
            .autoPromptLocation(false)
            .init()
        OneSignal.setLocationShared(false)

        // RemoteConfig init && update
        val firebaseInstance: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(30)
            .build()

        // Starts a fetch and activation right away; activated values become readable only once the
        // returned task completes.
        firebaseInstance.setConfigSettingsAsync(configSettings)
        firebaseInstance.fetchAndActivate()
    }

    private fun initialiseMessaging() {
        // liveperson metrics
        val monitoringInitParams = MonitoringInitParams(packageName)
        // The monitoring parameters and the properties both use the package name, and the callback
        // decides what follows initialisation.
        LivePerson.initialize(
            applicationContext,
            InitLivePersonProperties(
                "YOUR_LIVEPERSON_ACCOUNT_ID",
                packageName,
                monitoringInitParams,
                object : InitLivePersonCallBack {
                    override fun onInitSucceed() {
                        EventManager.sendEvent(
                            this@WLApplication,
                            Event(
                                "liveperson_init_success",
                                null
                            )
                        )
                        // Registration is started only after LivePerson initialises successfully;
                        // the failure path below sends its event and starts nothing else.
                        handleGCMRegistration(applicationContext)
                    }

                    override fun onInitFailed(e: Exception) {
                        EventManager.sendEvent(
                            this@WLApplication,
                            Event(
                                "liveperson_init_failed",
                                null
                            )
                        )
                    }
                })
        )
    }

    /**
     * Starts FirebaseRegistrationIntentService through the given context with an explicit intent
     * that carries no extras.
     */
    private fun handleGCMRegistration(context: Context) {
        val intent = Intent(context, FirebaseRegistrationIntentService::class.java)
        context.startService(intent)
    }
}
