/*
 * Shows a brand-coloured splash screen, then on each resume starts three separate requests before
 * moving on to the bottom navigation screen. onCreate only styles the window and background by
 * build flavor, and onResume does the work. When the site properties fetch succeeds, the
 * properties are copied into two stores as case-insensitive maps. Social login providers are
 * requested and their result is dropped. The remote config fetch alone decides when the splash
 * finishes and opens BottomNavigationActivity with a fade.
 */
package com.minolio.ecommerce.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.minolio.ecommerce.BuildConfig
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gemini.networking.common.NetworkingSiteProperties
import com.minolio.ecommerce.gemini.networking.siteProperties.SitePropertiesResponse
import com.minolio.ecommerce.gravity.common.GravitySiteProperties
import com.minolio.ecommerce.networking.HorizonAPI
import com.minolio.ecommerce.ui.auth.ApolloAuthenticator
import com.minolio.ecommerce.ui.bottomNavigation.BottomNavigationActivity

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val DELAY: Long = 300L
    }

    private lateinit var rlBackground: RelativeLayout
    private lateinit var imgAppLogo: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        rlBackground = findViewById(R.id.rl_background)
        imgAppLogo = findViewById(R.id.app_logo)

        // Flavors not listed here keep the colours set by the layout and theme, and exante and
        // probikekit share the same brand colour resource.
        when(BuildConfig.FLAVOR) {
            "zavvi" -> {
                window.statusBarColor = Color.BLACK
                window.navigationBarColor = Color.BLACK
                rlBackground.setBackgroundColor(Color.BLACK)
            }
            "exante" -> {
                window.statusBarColor = ContextCompat.getColor(this, R.color.brand)
                window.navigationBarColor = ContextCompat.getColor(this, R.color.brand)
                rlBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.brand))
            }
            "probikekit" -> {
                window.statusBarColor = ContextCompat.getColor(this, R.color.brand)
                window.navigationBarColor = ContextCompat.getColor(this, R.color.brand)
                rlBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.brand))
            }
        }

    }

    override fun onResume() {
        super.onResume()

        val context = applicationContext

        // If the client is null nothing is fetched, and navigation still happens once remote
        // config completes. Inside run, this is the client, which is why it is passed to
        // NetworkingSiteProperties below.
        HorizonAPI.getInstance(context).client?.run {
            getSiteProperties { siteProperties ->
                when (siteProperties) {
                    is SitePropertiesResponse.Success -> {
                        val map = siteProperties.siteProperties.map { it.key to it.value }.toMap()

                        // Each store gets its own sorted copy compared ignoring case, so lookups
                        // match whatever the letter case, and keys that differ only in case
                        // collapse into one entry.
                        GravitySiteProperties.getInstance(this@SplashActivity.applicationContext).setRemoteSiteProperties(map.toSortedMap(String.CASE_INSENSITIVE_ORDER))
                        NetworkingSiteProperties.getInstance(this@SplashActivity.applicationContext, this).setRemoteSiteProperties(map.toSortedMap(String.CASE_INSENSITIVE_ORDER))

                    }
                }
            }
        }

        ApolloAuthenticator(this).getSocialLoginProviders {
        }

        // Navigation waits only for this fetch, and fires whether it succeeds or fails. Site
        // properties and social login providers are not awaited. Each resume adds a listener, so
        // only the first to fire on this live splash navigates.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener {
                if (isFinishing || isDestroyed) return@addOnCompleteListener
                val intent = Intent(this, BottomNavigationActivity::class.java)
                // finish removes the splash from the back stack, so Back from the next screen does
                // not return to it. The transition override then applies to this switch.
                finish()
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

    }

}
