/*
 * Holds the app's fixed strings and the web addresses built from WLApplication.defaultURL. Url's
 * stored values are computed once, on first use of the object, from defaultURL as it is at that
 * moment. featured is instead rebuilt on every read from featureRoute, whose getter picks a route
 * by the device locale. Two helpers test whether a URL matches the return forms checked for
 * Facebook and Google sign-in.
 */
package com.minolio.ecommerce

import com.minolio.ecommerce.ui.common.WLCommons
import java.util.Locale

class Config {
    
    object Url {
        val landing: String = WLApplication.defaultURL
        val landingWithSlash: String = "$landing/"
        val account: String = WLCommons.appendPath(WLApplication.defaultURL, accountRoute)
        val wishList: String = WLCommons.appendPath(WLApplication.defaultURL, wishListRoute)
        val blog: String = WLCommons.appendPath(WLApplication.defaultURL, blogRoute)
        val contactUs: String = WLCommons.appendPath(WLApplication.defaultURL, contactUsRoute)
        val help: String = WLCommons.appendPath(WLApplication.defaultURL, helpCenterRoute)
        /**
         * Unlike the other paths, login first removes query parameters from the base URL.
         */
        val login: String = WLCommons.appendPath(WLCommons.removeQueryParams(WLApplication.defaultURL), "login.jsp")
        val signUp = WLCommons.appendPath(WLApplication.defaultURL, "accountCreate.account")

        /**
         * Appends the path, then the parameter forget=true.
         */
        val logout: String = WLCommons.appendParameter(
            WLCommons.appendPath(WLApplication.defaultURL, "elysiumAuthentication.login"), "forget", "true"
        )

        /**
         * featureRoute starts with a slash, so "/seasonal/christmas.list" splits into "",
         * "seasonal" and "christmas.list" before being appended.
         */
        val featured: String
          get() = WLCommons.appendMultipleUrlPaths(WLApplication.defaultURL, featureRoute.split("/"))

        val shop = WLApplication.defaultURL

        internal const val REDIRECT_URI_PARAM = "redirect_uri"
        internal const val RETURN_TO_PARAM = "returnTo"

        /**
         * Exact string match against the base URL plus "/#_=_" or the requested URL plus "#_=_".
         */
        fun isFacebookSocialLoginReturnUrl(returnURL: String, requestedURL: String) =
                returnURL == ("${WLApplication.defaultURL}/#_=_") || returnURL == ("$requestedURL#_=_")

        /**
         * Exact string match against the base URL plus "/#" or the requested URL plus "#".
         */
        fun isGoogleSocialLoginRedirectUrl(returnURL: String, requestedURL: String) =
                returnURL == ("${WLApplication.defaultURL}/#") || returnURL == ("$requestedURL#")
    }
    
    companion object {
        const val brandName = "Lookfantastic"
        const val elysiumFontName = "oswaldregular"

        const val accountRoute = "accountHome.account"
        const val wishListRoute = "wishlists.account"

        const val blogRoute = "blog"
        const val contactUsRoute = "info/contact-us.list"
        const val helpCenterRoute = "help-centre.list"

        /**
         * Read anew each time from the default locale as language_country: "nl_NL" gets the offers
         * route, any other pair, e.g. "en_GB", gets the seasonal one.
         */
        var featureRoute = ""
        get() {
            val lang = Locale.getDefault().language + "_" + Locale.getDefault().country
            when (lang) {
                "nl_NL" -> return "/offers/christmas/view-all-gifts.list"
            }
            return "/seasonal/christmas.list"
        }
        private set
    }
}
