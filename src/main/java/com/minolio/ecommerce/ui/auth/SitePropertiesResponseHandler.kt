/*
 * Takes the site properties response and, on success, passes the same key-value pairs to the
 * Gravity and Networking site property instances and to the login and register form view models.
 * Later lookups in those places then see the remote values. Any other response type is ignored.
 */
package com.minolio.ecommerce.ui.auth

import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient
import com.minolio.ecommerce.gemini.networking.common.NetworkingSiteProperties
import com.minolio.ecommerce.gemini.networking.siteProperties.SitePropertiesResponse
import com.minolio.ecommerce.gravity.common.GravitySiteProperties

class SitePropertiesResponseHandler(
    private val client: GeminiApolloClient,
    private val activity: NativeAuthActivity
) : (SitePropertiesResponse) -> Unit {
    override fun invoke(response: SitePropertiesResponse) {
        when (response) {
            is SitePropertiesResponse.Success -> {
                // Converting the pairs to a map means a duplicate key keeps its last value. Each
                // consumer gets its own case-insensitive sorted copy, so keys that differ only in
                // case, such as "Foo" and "foo", become one entry.
                val siteProperties = response.siteProperties.map { it.key to it.value }.toMap()

                GravitySiteProperties.getInstance(activity.applicationContext)
                    .setRemoteSiteProperties(siteProperties.toSortedMap(String.CASE_INSENSITIVE_ORDER))

                NetworkingSiteProperties.getInstance(activity.applicationContext, client)
                    .setRemoteSiteProperties(siteProperties.toSortedMap(String.CASE_INSENSITIVE_ORDER))

                activity.networkingSiteProperties =
                    NetworkingSiteProperties.getInstance(activity, client)

                // Pass the response into the individual forms.
                activity.loginView.viewModel.setRemoteSiteProperties(siteProperties.toSortedMap (String.CASE_INSENSITIVE_ORDER))
                activity.registerView.viewModel.setRemoteSiteProperties(siteProperties.toSortedMap(String.CASE_INSENSITIVE_ORDER))
            }
        }
    }
}
