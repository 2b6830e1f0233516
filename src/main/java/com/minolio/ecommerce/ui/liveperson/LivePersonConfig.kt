/*
 * Keeps the LivePerson consumer key, secret, access token, token secret, account ID and campaign
 * ID as compile-time constants, alongside a three-value Response enum.
 */
package com.minolio.ecommerce.ui.liveperson

class LivePersonConfig {
    companion object {
        const val consumerKey = "YOUR_LIVEPERSON_CONSUMER_KEY"
        const val consumerSecret = "YOUR_LIVEPERSON_CONSUMER_SECRET"
        const val accessToken = "YOUR_LIVEPERSON_ACCESS_TOKEN"
        const val tokenSecret = "YOUR_LIVEPERSON_TOKEN_SECRET"
        const val accountID = "YOUR_LIVEPERSON_ACCOUNT_ID"
        const val campaignID = 1245792932L
    }

    enum class Response {
        OK,
        BAD_REQUEST,
        UNAUTHORIZED
    }
}
