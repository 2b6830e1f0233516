package com.minolio.ecommerce.gemini.networking.socialLoginService

/**
 * A social login request: the site ([id], [code]), the platform [type] it is made from, the
 * [provider] and the provider's [token] for the user.
 */
data class Site(
    val id: Int,
    val code: String,
    val type: Int,
    val provider: String,
    val token: String?
)
