/*
 * Tests the application's start and the splash handover with Robolectric. Each test reads back
 * what start-up left behind: Remote Config values, the instance id token, OneSignal tags, logged
 * analytics events, started services and cookies. sentIds reads the id headers by running a
 * request through the shop API client's own OkHttp client, reached through private fields.
 * tearDown clears cookies and resets both site property holders, which are obtained through
 * getInstance, so fetched properties or ids from one test do not carry into the next.
 */
package com.minolio.ecommerce

import android.os.Looper
import android.webkit.CookieManager
import com.apollographql.apollo.ApolloClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.liveperson.messaging.sdk.api.LivePerson
import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient
import com.minolio.ecommerce.gemini.networking.common.NetworkingSiteProperties
import com.minolio.ecommerce.gravity.common.GravitySiteProperties
import com.minolio.ecommerce.networking.HorizonAPI
import com.minolio.ecommerce.notifications.livePerson.FirebaseRegistrationIntentService
import com.minolio.ecommerce.ui.SplashActivity
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.common.initialiseGeminiClientUserAndSessionIDs
import com.onesignal.OneSignal
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shopapi.ShopApiServer
import java.util.TreeMap

/**
 * The app's start: [WLApplication.onCreate] (Robolectric runs it before each test) and the splash.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cookies = CookieManager.getInstance()

    @After
    fun tearDown() {
        cookies.removeAllCookies(null)
        GravitySiteProperties.getInstance(app).remoteSiteProperties = null
        // The networking holder is reset only if the client exists, and is given an empty
        // case-insensitive map rather than null.
        HorizonAPI.getInstance(app).client?.let { NetworkingSiteProperties.getInstance(app, it).remoteSiteProperties = TreeMap(String.CASE_INSENSITIVE_ORDER) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun appStartSetsUpTheLibrariesAndTheShopApiClient() {
        // Lets the main-looper work posted during start-up run before anything is checked.
        idle()
        assertEquals("https://www.lookfantastic.com", WLApplication.defaultURL)
        val config = FirebaseRemoteConfig.getInstance()
        // Expects native login on and chat off in this test environment.
        assertEquals(listOf(true, false), listOf(config.getBoolean("native_login_enabled"), config.getBoolean("cs_chat_enabled")))
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        var tags: JSONObject? = null
        OneSignal.getTags { tags = it }
        // Tags are read right after getTags returns, so this relies on its callback having already
        // run; the Firebase tag must hold the instance id token.
        assertEquals(token, tags!!.getString("Firebase"))

        // LivePerson's init success: its event, then the service that registers the token for LivePerson pushes
        assertTrue(FirebaseAnalytics.getInstance(app).loggedEvents.any { it.name == "liveperson_init_success" })
        val registration = shadowOf(app).nextStartedService
        assertEquals(FirebaseRegistrationIntentService::class.java.name, registration.component!!.className)
        // startCommand(0, 1) delivers the registration intent with start id 1; the idle after it
        // lets posted work finish before the token is read.
        val service = Robolectric.buildService(FirebaseRegistrationIntentService::class.java, registration).create().startCommand(0, 1).get()
        idle()
        // get(null) reads pushToken as a static field of LivePerson, accessed by reflection.
        assertEquals(token, LivePerson::class.java.getDeclaredField("pushToken").apply { isAccessible = true }.get(null))
        assertTrue(shadowOf(service).isStoppedBySelf)

        // no id cookies yet: new ids, kept as cookies of the site's root domain
        val (user, session, sdk) = sentIds()
        assertEquals("chumewe_user=$user; chumewe_sess=$session", cookies.getCookie(".lookfantastic.com"))
        assertNull(sdk)
    }

    @Test
    fun geminiIdsComeFromTheCookiesAndAnExpiredSessionKeepsTheUser() {
        // With only a user cookie, that cookie's value becomes the sent user id.
        cookies.setCookie(WLApplication.defaultURL, "chumewe_user=user-1")
        initialiseGeminiClientUserAndSessionIDs(app)
        assertEquals("user-1", sentIds()[0])

        // Once a session cookie is also set, all three headers are expected, the session id taken
        // from the cookie.
        cookies.setCookie(WLApplication.defaultURL, "chumewe_sess=session-1")
        initialiseGeminiClientUserAndSessionIDs(app)
        assertEquals(listOf("user-1", "session-1", "lookfantastic/1.9.5"), sentIds())
    }

    @Test
    fun splashLoadsTheSitePropertiesAndHandsOverToTheBottomNavigation() {
        ShopApiServer.start(app.getString(R.string.api_url))
        val site = GravitySiteProperties.getInstance(app)
        site.remoteSiteProperties = null
        // resumed again before the fetch's answer: still one hand-over
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().resume().get()
        idle()
        assertEquals(BottomNavigationActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // nextStartedActivity removes each intent it returns, so null here means no second start.
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(splash.isFinishing)

        // The fetch completes off the main thread; this polls for up to 10 seconds, idling the
        // main looper so callbacks posted there run.
        val deadline = System.currentTimeMillis() + 10_000
        while (site.remoteSiteProperties == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        // the shop API's text, not the app's resource
        val key = "account.login.socialloginerror.unknown.message"
        val networking = NetworkingSiteProperties.getInstance(app, HorizonAPI.getInstance(app).client!!)
        // Both holders must return the same fetched text for the key.
        assertEquals(List(2) { "Sorry, we could not sign you in with that account. Please try again or use your email address." },
            listOf(site.getString(key), networking.getString(key)))
    }

    /**
     * The user id, session id and sdk headers the app's shop API client sends, read off its OkHttp client.
     */
    private fun sentIds(): List<String?> {
        // Reaches the OkHttp client through two private fields: the client's apolloClient, then
        // ApolloClient's httpCallFactory.
        val gemini = HorizonAPI.getInstance(app).client!!
        val apollo = GeminiApolloClient::class.java.getDeclaredField("apolloClient").apply { isAccessible = true }.get(gemini)
        val okHttp = ApolloClient::class.java.getDeclaredField("httpCallFactory").apply { isAccessible = true }.get(apollo) as OkHttpClient
        var sent: Request? = null
        // The recording interceptor is added after the existing ones, so the request it sees
        // already carries their headers; it answers with an empty 200 itself, so nothing is sent
        // over the network.
        okHttp.newBuilder().addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("").body("".toResponseBody()).build()
        }.build().newCall(Request.Builder().url("http://localhost/").build()).execute().close()
        // header returns null for a header the request lacks, so absent ids come back as null.
        return listOf("X-Gemini-User-Id", "X-Gemini-Session-Id", "X-Gemini-Sdk").map { sent!!.header(it) }
    }
}
