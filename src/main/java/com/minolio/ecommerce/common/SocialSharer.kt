/*
 * Opens share URIs with an ACTION_VIEW intent, and goes to an install step instead when the target
 * app is missing. shareFromUri maps the URI scheme to a SocialPlatform through
 * getSocialPlatformFromScheme. When that platform has a package name, it checks whether the
 * package is installed: if so it launches the URI, and if not it passes the package to
 * openPlaystoreWith. isSocialUrl is a separate test that recognises such URIs by scheme or
 * authority.
 */
package com.minolio.ecommerce.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.minolio.ecommerce.ui.common.isAppInstalled
import com.minolio.ecommerce.ui.common.openPlaystoreWith

/**
 * Launch Uris like [whatsapp://send/?text=Hello World!] with Intent.ACTION_VIEW
 * for sharing on social platforms
 */
object SocialSharer {
    /**
     * A mapped platform with no package name (Sms), or a scheme with no mapping such as mailto,
     * skips the install check, and the URI is viewed directly.
     */
    fun shareFromUri(uri: Uri, activity: Activity) {
        val socialPlatform = uri.scheme?.getSocialPlatformFromScheme()
        socialPlatform?.packageName?.let {
            if (activity.packageManager.isAppInstalled(it)) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } else {
                openPlaystoreWith(it, activity)
            }
        } ?: activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    fun isSocialUrl(uri: Uri): Boolean =
        uri.scheme.run {
            this == SocialPlatform.Whatsapp.scheme || this == SocialPlatform.FacebookMessenger.scheme || this == SocialPlatform.Twitter.scheme
                    || this == SocialPlatform.Sms.scheme || this == SocialPlatform.Facebook.scheme || this == SocialPlatform.Email.scheme
        } || uri.authority?.run {
            contains(SocialPlatform.Whatsapp.name)
                    || contains(SocialPlatform.FacebookMessenger.name)
                    || contains(SocialPlatform.Facebook.name)
                    || contains(SocialPlatform.Twitter.name)
        } ?: false

    private fun String.getSocialPlatformFromScheme(): SocialPlatform? =
        when (this) {
            SocialPlatform.Whatsapp.scheme -> SocialPlatform.Whatsapp
            SocialPlatform.FacebookMessenger.scheme -> SocialPlatform.FacebookMessenger
            SocialPlatform.Facebook.scheme -> SocialPlatform.Facebook
            SocialPlatform.Twitter.scheme -> SocialPlatform.Twitter
            SocialPlatform.Sms.scheme -> SocialPlatform.Sms
            else -> null
        }

    /**
     * name drives authority matching, scheme drives URI scheme matching, and packageName drives
     * the install check.
     */
    sealed class SocialPlatform(
        val name: String,
        val scheme: String,
        val packageName: String? = null,
        val webUrl: String? = null
    ) {
        object Whatsapp : SocialPlatform(name = "whatsapp", scheme = "whatsapp", packageName = "com.whatsapp")
        object FacebookMessenger : SocialPlatform(name = "messenger", scheme = "fb-messenger", packageName = "com.facebook.orca")
        object Facebook : SocialPlatform(name = "facebook", scheme = "fb", packageName = "com.facebook.katana")
        object Twitter : SocialPlatform(
            name = "twitter",
            scheme = "twitter",
            packageName = "com.twitter.android",
        )
        object Sms : SocialPlatform(name = "sms", scheme = "sms")
        object Email : SocialPlatform(name = "email", scheme = "mailto")
    }
}
