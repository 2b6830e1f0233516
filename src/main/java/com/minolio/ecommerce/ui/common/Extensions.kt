/*
 * Shared top-level helpers for the UI: keyboard and visibility toggles, fragment transactions,
 * WebView setup and state caching, and cookie-based session handling. Cookie helpers use the
 * process-wide WebView CookieManager. They read values from WLApplication.defaultURL and write to
 * the site root domain from rootDomain, and sometimes to the default URL too. Login is inferred
 * from a non-empty user_id_V6 or site-specific opaque cookie, and logout blanks those cookies and
 * relaunches the bottom-navigation activity. The login, logout and extension setCookie writers end
 * with setAcceptCookie(true) and flush(), while initialiseGeminiClientUserAndSessionIDs turns the
 * stored or new ids into a GeminiApolloClient installed on HorizonAPI.
 */
package com.minolio.ecommerce.ui.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.minolio.ecommerce.R
import com.minolio.ecommerce.WLApplication
import com.minolio.ecommerce.createHelpTab
import com.minolio.ecommerce.createWebHelpTab
import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient
import com.minolio.ecommerce.gemini.networking.common.NetworkingSiteProperties
import com.minolio.ecommerce.networking.HorizonAPI
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity
import com.minolio.ecommerce.ui.bottomNavigation.tab.Tab
import com.minolio.ecommerce.ui.bottomNavigation.tab.TabFactory
import com.minolio.ecommerce.ui.common.webView.JSInterface

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID

fun Activity.hideKeyBoard() {
    val imm =
            this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // currentFocus may be null, in which case a null token is passed on.
    val windowToken = this.currentFocus?.windowToken
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun Activity.showKeyBoard() {
    val imm =
            this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // SHOW_IMPLICIT marks the request as not explicitly made by the user, so the system may
    // decline it.
    imm.showSoftInput(this.currentFocus, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * INVISIBLE keeps the view's layout space, unlike remove(), which uses GONE and frees it.
 */
fun View.hide() {
    this.visibility = View.INVISIBLE
}

fun View.remove() {
    this.visibility = View.GONE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

/**
 * True only for VISIBLE; both INVISIBLE and GONE give false, and ancestors' visibility is not
 * considered.
 */
val View.isVisible: Boolean
    get() = this.visibility == View.VISIBLE

/**
 * The no-argument Handler binds to the calling thread's Looper, so this must run on a looper
 * thread; the result is whether the runnable was queued.
 */
fun delay(millis: Long, runnable: () -> Unit): Boolean {
    return Handler().postDelayed(runnable, millis)
}

/**
 * use closes the stream after the whole text is read.
 */
fun readText(inputStream: InputStream): String {
    return inputStream.bufferedReader().use { it.readText() }
}

/**
 * Wraps a function expression into an immediately invoked javascript: URL; for "function(){go()}"
 * it gives "javascript:(function(){go()})()".
 */
fun formatJS(js: String): String {
    return "javascript:($js)()"
}

fun InputStream.formatJS(): String {
    return formatJS(readText(this))
}

/**
 * func must return the transaction it was given. With addToBackStack the tag is the back-stack
 * entry name, and commit() runs asynchronously.
 */
inline fun FragmentManager.inTransaction(tag: String = "", addToBackStack: Boolean = false, func: FragmentTransaction.() -> FragmentTransaction) {
    beginTransaction().func().apply {
        if (addToBackStack)
            this.addToBackStack(tag)
    }.commit()
}

/**
 * The tag serves both as the fragment's tag and as the back-stack name.
 */
fun AppCompatActivity.add(fragment: Fragment, frameId: Int, tag: String, addToBackStack: Boolean = false) {
    supportFragmentManager.inTransaction(tag, addToBackStack) {
        add(frameId, fragment, tag)
    }
}

/**
 * show, hide and attach use the default arguments, so they never add a back-stack entry.
 */
fun AppCompatActivity.show(fragment: Fragment) {
    supportFragmentManager.inTransaction {
        show(fragment)
    }
}

fun AppCompatActivity.hide(fragment: Fragment) {
    supportFragmentManager.inTransaction {
        hide(fragment)
    }
}

fun AppCompatActivity.attach(fragment: Fragment) {
    supportFragmentManager.inTransaction {
        attach(fragment)
    }
}

/**
 * Uses the child fragment manager; here the tag names only the back-stack entry, because the
 * fragment is added without a tag.
 */
fun Fragment.add(fragment: Fragment, frameId: Int, tag: String, addToBackStack: Boolean = false) {
    childFragmentManager.inTransaction(tag, addToBackStack) {
        add(frameId, fragment)
    }
}

/**
 * Checks short-circuit in order: user_id_V6 at the root domain, then at the default URL, then the
 * opaque key at both. A hit needs both a substring match and a non-empty value from
 * getCookieValue.
 */
fun isUserAuthenticated(res: Resources): Boolean {
    return cookieManager().hasCookie("user_id_V6", rootDomain(res))
            || cookieManager().hasCookie("user_id_V6")
            || opaqueKey(res).let { key ->
        cookieManager().hasCookie(key, rootDomain(res))
                || cookieManager().hasCookie(key)
    }
}

/** A cookie's expires date: English names in GMT, whatever the device's language and zone. */
private fun cookieExpiryFormat() =
    SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

/**
 * Writes cookieName=token as a secure, httponly cookie expiring in 30 days, both to the root
 * domain and to the default URL.
 */
fun setUserAuthenticated(
    res: Resources,
    token: String,
    cookieName: String
) {
    val cal = Calendar.getInstance()
    cal.time = Date()
    // Cookie expires 30 days from now
    cal.add(Calendar.DATE, 30)

    val sdf = cookieExpiryFormat()
    // Formats the expiry with an English weekday, day, month abbreviation, year, time and GMT
    // zone.
    val expiry = sdf.format(cal.time)

    cookieManager().apply {

        setCookie(
            rootDomain(res),
            "$cookieName=$token; secure; httponly; expires=$expiry;"
        )

        // Also set the cookie on the default URL
        setCookie(
            WLApplication.defaultURL,
            "$cookieName=$token; secure; httponly; expires=$expiry;"
        )
        // flush() pushes the in-memory cookie store to persistent storage.
        setAcceptCookie(true)
        flush()
    }
}

/**
 * Writes only to the root domain. With both flags false the text is "name=v;   expires=X;", where
 * the empty flag slots leave extra spaces. Accepting and flushing go through the singleton from
 * cookieManager(), not the receiver.
 */
fun CookieManager.setCookie(
    res: Resources,
    cookieName: String,
    value: String,
    expiry: Date,
    isSecure: Boolean = false,
    isHttpOnly: Boolean = false
) {
    val sdf = cookieExpiryFormat()

    setCookie(
        rootDomain(res),
        "$cookieName=$value; ${if (isSecure) "secure;" else ""} ${if (isHttpOnly) "httponly;" else ""} expires=${sdf.format(expiry)};"
    )

    cookieManager().apply {
        setAcceptCookie(true)
        flush()
    }
}

// Helper function: Determine if cookie is available in CookieManager
fun CookieManager.hasCookie(key: String, url: String = WLApplication.defaultURL): Boolean {
    // url affects only the substring test, which also matches longer names or values that contain
    // key. The value check always reads the default URL through getCookieValue.
    return this.getCookie(url)?.contains(key) == true
            && getCookieValue(key) != null && getCookieValue(key) != ""
}

/**
 * Turns form field keys into display labels; any unlisted key gives an empty string.
 */
fun mapFieldName(fieldName: String): String {
    return when (fieldName) {
        "referrerCode" -> "Referrer Code"
        "phoneNumber" -> "Phone Number"
        "email" -> "Email"
        "marketingConsent" -> "Marketing Consent"
        "password" -> "Password"
        "fullName" -> "Full Name"
        else -> ""
    }
}

/**
 * True while wl_gasc has a non-empty value at the default URL.
 */
fun isAppGASessionOn(): Boolean {
    return cookieManager().hasCookie("wl_gasc")
}

fun getCookieValue(cookieName: String): String? {
    val cookieManager = cookieManager()
    val cookieString = cookieManager.getCookie(WLApplication.defaultURL)
    var result: CharSequence? = null

    cookieString?.let {
        // Segments keep their leading space, but substringAfter drops the name part. A segment
        // without "=" is returned whole.
        val cookies = cookieString.split(";")
        cookies.forEach { nextCookie ->
            if (nextCookie.contains(cookieName))
                // Keeps the text after the first "=" of the last segment containing cookieName;
                // later matches overwrite earlier ones. For "a=1; b=2=" and "b" this gives "2=".
                // Returns null when there is no cookie string or no match.
                result = nextCookie.substringAfter("=")

        }
        return result?.toString()
    }
    return null
}

/**
 * Logout-time cleanup; currently only the session cookies are removed.
 */
fun clearSession(res: Resources) {

    removeSessionCookies(res)
}

/**
 * For site_name "Shop" and site_code "en" this yields "Opaque_Shop_en".
 */
fun opaqueKey(res: Resources): String {
    val siteName = res.getString(R.string.site_name)
    val siteCode = res.getString(R.string.site_code)
    return "Opaque_${siteName}_${siteCode}"
}

/**
 * Inside run, removeSessionCookies(null) resolves to CookieManager's own member, not this
 * function. The later writes blank the three cookies at both URLs, so their values read back as ""
 * and hasCookie reports false.
 */
fun removeSessionCookies(res: Resources) {
    val root = rootDomain(res)
    cookieManager().run {
        removeSessionCookies(null) // deletes all session cookies
        setCookie(root, "JSESSIONID=; secure; httponly;")
        setCookie(root, "user_id_V6=; secure; httponly;")
        setCookie(root, "${opaqueKey(res)}=; secure; httponly;")

        // Delete cookies for the default URL
        setCookie(WLApplication.defaultURL, "JSESSIONID=; secure; httponly;")
        setCookie(WLApplication.defaultURL, "user_id_V6=; secure; httponly;")
        setCookie(WLApplication.defaultURL, "${opaqueKey(res)}=; secure; httponly;")
        setAcceptCookie(true)
        flush()
    }
}

fun rootDomain(resources: Resources): String {
    val baseURL = resources.getString(R.string.base_url)
    return ".${baseURL.substringAfter("www.")}"
}

/**
 * From API 24 the first entry of the configuration's locale list is used; earlier versions have
 * only the single locale field.
 */
fun currentLocale(resources: Resources): Locale {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        resources.getConfiguration().locales.get(0);
    } else {
        resources.getConfiguration().locale
    }

}

/**
 * Stores a random value from 0 to 5 with no expiry, as a session cookie. Any of these digits is
 * non-empty, so isAppGASessionOn then returns true.
 */
fun setAppGASession() {
    cookieManager().apply {
        setCookie(
            WLApplication.defaultURL,
            "wl_gasc=${Random().nextInt(6)};"
        )
    }
}

/**
 * The empty value makes isAppGASessionOn return false afterwards.
 */
fun resetAppGASession() {
    cookieManager().apply {

        // reset GA anchor cookie
        setCookie(
            WLApplication.defaultURL,
            "wl_gasc="
        )
    }
}

/**
 * CookieManager.getInstance() returns one instance shared by every WebView in the process.
 */
fun cookieManager(): CookieManager {
    return CookieManager.getInstance()
}

/**
 * Cookies are cleared before relaunching. finishAffinity closes this activity and those below it
 * in the task with the same affinity, and the new activity then starts with CLEAR_TOP.
 */
fun onLogoutPressed(activity: Activity) {
    clearSession(activity.resources)

    val intent = Intent(activity, BottomNavigationActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    activity.finishAffinity()
    activity.startActivity(intent)
}

/**
 * Builds a WebView with JavaScript and DOM storage on, file URLs allowed but universal access from
 * them off, zoom disabled, and wide-viewport overview mode fitting pages to the screen width.
 */
fun createWebView(context: Context): WebView {

    val webView = WebView(context)

    val MOBILE_UA_STRING_CONTAINS_APP_IDENTIFIER =
        "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19 ecom_whitelabel_app"

    webView.settings.apply {
        allowFileAccess = true
        allowContentAccess = false
        allowFileAccessFromFileURLs = true
        allowUniversalAccessFromFileURLs = false
        setSupportMultipleWindows(true)
        setGeolocationEnabled(false)
        javaScriptEnabled = true
        // Renders the view in a hardware layer with a default Paint.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, Paint())

        domStorageEnabled = true
        builtInZoomControls = false

        setSupportZoom(false)
        loadWithOverviewMode = true
        useWideViewPort = true
        layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webView.isScrollbarFadingEnabled = true
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // Append the app identifier "ecom_whitelabel_app" to the user agent
        userAgentString = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the identifier is appended to the device's default agent, and the
            // "; wv" token that marks a WebView is removed. Older versions use the fixed string
            // above, which already ends with the identifier.
            val newUA = this.userAgentString
            "$newUA ecom_whitelabel_app"
                    .replace("; wv", "")
        } else {
            MOBILE_UA_STRING_CONTAINS_APP_IDENTIFIER
        }

    }

    // Only up to API 23 is a WebChromeClient installed here; newer versions keep the default.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
        // Fall back to the launcher icon when no default video poster is available
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap? {
                if (super.getDefaultVideoPoster() == null)
                    return BitmapFactory.decodeResource(
                        context.getResources(),
                        R.mipmap.ic_launcher
                    );
                return super.getDefaultVideoPoster();
            }
        })
    }

    return webView
}

/**
 * Each object becomes a global JavaScript object named by its name property.
 */
fun WebView.addJavascriptInterfaces(objs: List<JSInterface>) {
    for (jsInterface in objs) {
        addJavascriptInterface(jsInterface, jsInterface.name)
    }
}

/**
 * The view must still have a ViewGroup parent, or the cast throws. It is detached and emptied
 * before destroy().
 */
fun WebView.onDestroy() {
    (this.parent as ViewGroup).removeView(this)
    this.removeAllViews()
    this.destroy()
}

/**
 * Only the byte array under the WEBVIEW_CHROMIUM_STATE key is kept, overwriting cacheDir/fileName.
 * The result is false when there is no cache dir or no such key, and write errors propagate.
 */
fun WebView.saveWebViewStateInFileCache(fileName: String): Boolean {
    val bundle = Bundle()
    this.saveState(bundle)
    val cacheDirPath = this.context?.cacheDir
    if (cacheDirPath != null) {
        val chromiumWebViewByteArray = bundle.getByteArray("WEBVIEW_CHROMIUM_STATE")
        if (chromiumWebViewByteArray != null) {
            ByteArrayInputStream(chromiumWebViewByteArray).use { input ->
                FileOutputStream(File(cacheDirPath, fileName)).use { output ->
                    input.copyTo(output)
                }
            }
            return true
        }
    }
    return false
}

/**
 * The counterpart of the save above, using the same fileName. Any read failure, including a
 * missing file, returns false, and true only means restoreState was called.
 */
fun WebView.restoreWebViewStateFromFileCache(fileName: String): Boolean {
    val cachePath = this.context?.cacheDir
    if (cachePath != null) {
        val chromiumWebViewByteArray = try {
            FileInputStream(File(cachePath, fileName)).use { it.readBytes() }
        } catch (e: Exception) {
            return false
        }
        val newBundle = Bundle().apply {
            this.putByteArray("WEBVIEW_CHROMIUM_STATE", chromiumWebViewByteArray)
        }
        this.restoreState(newBundle)
        return true
    }
    return false
}

/**
 * title may be null; it and the toolbar flag travel as intent extras alongside the url.
 */
fun showWebViewModal(
        activity: Activity,
        url: String,
        title: String? = null,
        hasToolbar: Boolean = false

) {
    val intent = Intent(activity, WebViewActivity::class.java)
    intent.putExtra("url", url)
    intent.putExtra("title", title)
    intent.putExtra("HAS_TOOLBAR", hasToolbar)
    activity.startActivity(intent)
}

/**
 * LOLLIPOP_MR1 is API 22.
 */
fun FragmentActivity.getContextForWebView(): Context {
    // Older versions get a fresh configuration context for the web view
    return if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
        createConfigurationContext(Configuration())
    else
        this
}

/**
 * Flags 0 asks for basic package info only; a missing package maps to false, while other
 * exceptions propagate.
 */
fun PackageManager.isAppInstalled(packageName: String): Boolean {
    return try {
        getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }
}

/**
 * Tries the store app's market: URI first; if no activity handles it, opens the web store page
 * instead. A second failure propagates.
 */
fun openPlaystoreWith(packageName: String, activity: Activity) {
    try {
        activity.startActivity(
                Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                )
        )
    } catch (anfe: ActivityNotFoundException) {
        activity.startActivity(
                Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
        )
    }
}

/**
 * Returns an empty string when HorizonAPI has no client yet.
 */
fun getNetworkingSitePropertiesString(context: Context, key: String): String {
    return HorizonAPI.getInstance(context).getClient()?.let {
        NetworkingSiteProperties.getInstance(context, it).getString(key)
    } ?: ""
}

/**
 * Re-evaluated on every access; a missing cs_chat_enabled key reads as false and selects the web
 * help tab.
 */
val correctHelpTab: Tab get() {
    return if (FirebaseRemoteConfig.getInstance().getBoolean("cs_chat_enabled")) {
        TabFactory.createHelpTab()
    } else {
        TabFactory.createWebHelpTab()
    }
}

fun initialiseGeminiClientUserAndSessionIDs(applicationContext: Context) {
    // Existing ids are reused only when both cookies are present. If either is missing, a missing
    // user id and the session id are regenerated, and both are rewritten.
    var sessionID = getCookieValue("chumewe_sess")
    var userID =  getCookieValue("chumewe_user")
    // Only this branch passes the sdk pair to the client.
    if (userID != null && sessionID != null) {
        HorizonAPI.getInstance(applicationContext).setClient(
                GeminiApolloClient(
                        apiUrl = applicationContext.resources.getString(R.string.api_url),
                        context = applicationContext,
                        userAndSessionIds = Pair(userID, sessionID),
                        sdk = Pair("lookfantastic", "1.9.5")
                )
        )
    }

    else {
        // An existing user id is kept, but the session id is always new here.
        userID = userID ?: UUID.randomUUID().toString()
        sessionID = UUID.randomUUID().toString()
        val cal = Calendar.getInstance()
        cal.time = Date()
        // User cookie expires 5 years from now
        cal.add(Calendar.YEAR, 5)

        val cal2 = Calendar.getInstance()
        cal2.time = Date()
        // Session cookie expires 4 hours from now
        cal2.add(Calendar.HOUR, 4)

        // Both cookies go to the root domain only, without the secure or httponly flags.
        cookieManager().setCookie(applicationContext.resources, "chumewe_user", userID, cal.time)
        cookieManager().setCookie(applicationContext.resources, "chumewe_sess", sessionID, cal2.time)

        HorizonAPI.getInstance(applicationContext).setClient(
                GeminiApolloClient(
                        apiUrl = applicationContext.resources.getString(R.string.api_url),
                        context = applicationContext,
                        userAndSessionIds = Pair(userID, sessionID))
        )
    }

}
