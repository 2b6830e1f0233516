/*
 * Checks how SocialSharer.shareFromUri turns a share URI into a view intent. The URI itself is
 * started when the app owning its scheme is installed, or when the scheme belongs to no particular
 * app; otherwise the app's store page is started. With activity checks off, that store page is the
 * market URI. Once the package manager checks activities and only a browser resolves the web page,
 * the web store page is started instead.
 */
package com.minolio.ecommerce.common

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocialSharerTest {
    /**
     * Robolectric resets the package manager and started intents between tests, so installs in one
     * test don't leak into another.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The view intent that sharing [uri] starts. */
    private fun share(uri: String): Intent {
        SocialSharer.shareFromUri(Uri.parse(uri), activity)
        // nextStartedActivity removes the intent it returns, so each share reads exactly the
        // intent it started.
        return shadowOf(activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }
    }

    @Test
    fun opensTheSchemesAppWhenInstalled() {
        // Installing a package with the scheme app's package name is all that makes the URI open
        // as it stands.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertEquals("whatsapp://send?text=Hi", share("whatsapp://send?text=Hi").dataString)
        // schemes of no particular app open as they are
        assertEquals("mailto:ann@example.com", share("mailto:ann@example.com").dataString)
    }

    @Test
    fun opensTheStorePageWhenNotInstalledOnTheWebWithoutAStoreApp() {
        // Nothing is installed and activities aren't checked, so the market URI is started.
        assertEquals("market://details?id=com.twitter.android", share("twitter://post?message=Hi").dataString)

        val webPage = "https://play.google.com/store/apps/details?id=com.twitter.android"
        // With checks on, starting the market URI finds no handler, and the sharer falls back to
        // the web page the browser resolves.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(webPage)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertEquals(webPage, share("twitter://post?message=Hi").dataString)
    }
}
