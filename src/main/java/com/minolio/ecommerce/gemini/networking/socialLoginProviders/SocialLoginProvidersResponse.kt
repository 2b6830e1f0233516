package com.minolio.ecommerce.gemini.networking.socialLoginProviders

/**
 * The social login providers the site offers.
 */
sealed class SocialLoginProvidersResponse {
    data class Success(val providers: List<Provider>) : SocialLoginProvidersResponse()

    object Error : SocialLoginProvidersResponse()

    /**
     * [code] names the provider in lower case, e.g. "facebook".
     */
    data class Provider(val code: String)
}
