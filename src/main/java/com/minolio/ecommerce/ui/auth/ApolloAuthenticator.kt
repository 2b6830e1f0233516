/*
 * Forwards email/password login, registration, password reset, social-login follow-up data and
 * form and provider lookups to the shared GeminiApolloClient from HorizonAPI, with results
 * delivered through the caller's completion callback. If that client is null, every call does
 * nothing and the completion is never invoked.
 */
package com.minolio.ecommerce.ui.auth

import android.app.Activity

import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient
import com.minolio.ecommerce.gemini.networking.forgotPassword.ForgotPasswordResponse
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.socialLoginProviders.SocialLoginProvidersResponse
import com.minolio.ecommerce.gemini.networking.type.SocialLoginMissingInformation
import com.minolio.ecommerce.networking.HorizonAPI

class ApolloAuthenticator(val activity: Activity) {

    /**
     * Resolved once, when this object is constructed, from the application context.
     */
    private var client: GeminiApolloClient? =
            HorizonAPI.getInstance(activity.applicationContext).client

    /**
     * The activity handed to the client is this parameter, not the one given to the constructor.
     */
    fun login(email: String, password: String, activity: Activity, completion: ((AuthenticationResponse) -> Unit)) {
        client?.login(email, password, activity, completion)
    }

    fun register(email: String, password: String, fullName: String, marketingConsent: String?, phoneNumber: String, referralCode: String, activity: Activity, completion: ((AuthenticationResponse) -> Unit)) {
        // A null marketing consent is sent as an empty string.
        client?.register(email, password, fullName, marketingConsent ?: "", phoneNumber, referralCode, activity, completion)
    }

    fun forgotPassword(email: String, activity: Activity, completion: ((ForgotPasswordResponse) -> Unit)) {
        client?.forgotPassword(email, activity, completion)
    }

    fun submitMissingInformation(token: String, missingInformation: SocialLoginMissingInformation, completion: ((AuthenticationResponse) -> Unit)) {
        client?.sendSocialLoginMissingInformation(token, missingInformation, completion)
    }

    fun getSocialLoginProviders(completion: ((SocialLoginProvidersResponse) -> Unit)) {
        client?.getSocialLoginProviders {
            completion(it)
        }
    }

    fun getRegisterForm(completion: ((RegisterFormResponse) -> Unit)) {
        client?.getRegisterForm(completion)
    }
}
