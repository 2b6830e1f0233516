/*
 * Hosts the account settings screen behind a toolbar whose up arrow closes the activity.
 */
package com.minolio.ecommerce.ui.account

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.minolio.ecommerce.R

class AccountSettingsActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)

        toolbar = findViewById(R.id.toolbar)

        setupToolbar()
    }

    /**
     * The home id is what the up arrow enabled in setupToolbar sends, so finishing returns to
     * whichever screen opened settings. Any other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun setupToolbar() {
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        // The title colour is set on the toolbar first, and the action bar calls follow
        // setSupportActionBar because they need the toolbar installed.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.settings_title)
    }
}
