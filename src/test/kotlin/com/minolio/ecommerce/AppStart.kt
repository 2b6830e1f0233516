/*
 * Starts the shop API server at the app's configured URL, sets up the launcher SplashActivity, and
 * follows the activity that the splash starts. It then prints the screen's class, the selected
 * tab's title and the URL last loaded by each web view, and renders the whole window into a
 * 1080x1920 PNG under target/start.
 */
package com.minolio.ecommerce

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.minolio.ecommerce.ui.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import shopapi.ShopApiServer
import java.io.File

/**
 * The app's start in its host (the README's start command; not one of the tests): the shop API
 * stand-in, then the launcher activity, whose splash hands over to the bottom navigation.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        ShopApiServer.start(RuntimeEnvironment.getApplication().getString(R.string.api_url))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs the work posted to the main looper, so the splash's hand-over has happened before
        // its started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(next.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val navigation = screen.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val root = screen.window.decorView
        println("screen: ${screen.javaClass.simpleName}")
        println("selected tab: ${navigation.menu.findItem(navigation.selectedItemId).title}")
        println("web view loaded: ${webViews(root).map { shadowOf(it).lastLoadedUrl }}")

        // The window gets an exact 1080x1920 measure and layout before drawing, so the bitmap of
        // the same size is filled by a view tree laid out at that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates target/start, relative to the working directory, if it is not there yet.
        val png = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    /**
     * Walks the view tree depth first and collects each WebView; the children of a WebView are not
     * searched.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
