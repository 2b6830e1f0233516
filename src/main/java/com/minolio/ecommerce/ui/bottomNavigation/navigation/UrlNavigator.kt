package com.minolio.ecommerce.ui.bottomNavigation.navigation

import androidx.appcompat.app.AppCompatActivity

/**
 * Handles a URL a web view is about to load.
 */
interface UrlNavigator {

    /**
     * Returns true when the request to go from [currentUrl] to [requestedUrl] was handled here.
     */
    fun navigate(activity: AppCompatActivity, currentUrl: String?, requestedUrl: String?): Boolean
}
