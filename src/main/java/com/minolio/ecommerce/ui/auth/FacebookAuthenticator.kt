/*
 * Runs Facebook sign-in through LoginManager, reads the user's email and name with a Graph "me"
 * request, then exchanges the Facebook access token for an app session via socialLogin. The
 * Facebook callback is registered at construction. login() stores the completion and starts the
 * flow. The hosting activity must forward its onActivityResult so CallbackManager can deliver the
 * outcome. A null result, cancellation or a Facebook error each yield an
 * AuthenticationResponse.Error with a null account. A success reports whatever socialLogin
 * returns, together with the gathered account.
 */
package com.minolio.ecommerce.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gemini.networking.common.GeminiApolloClient
import com.minolio.ecommerce.gemini.networking.common.GeminiLogger
import com.minolio.ecommerce.gemini.networking.common.LogCategory
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.socialLoginService.Site
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError
import com.minolio.ecommerce.networking.HorizonAPI
import com.minolio.ecommerce.ui.common.currentLocale

import io.sentry.SentryLevel

class FacebookAuthenticator(val activity: Activity) {

    /**
     * Lateinit, so a callback arriving before login() assigns it throws. Each login() call
     * replaces it, so only the latest caller is told.
     */
    private lateinit var loginCompletion: ((AuthenticationResponse, GeminiAccount?) -> Unit)

    /**
     * Filled once the Graph response arrives. It keeps its value from an earlier login until the
     * next response overwrites it.
     */
    var account: GeminiAccount? = null

    private val permissions = listOf("email", "public_profile")

    /**
     * Lazy, so it is looked up on first use. If it is null, the social login step is skipped and
     * the completion never runs.
     */
    private val geminiApolloClient: GeminiApolloClient? by lazy {
        HorizonAPI.getInstance(activity.applicationContext).client
    }

    private var callbackManager: CallbackManager = CallbackManager.Factory.create()

    init {
        configure()
    }

    private fun configure() {
        LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult?) {
                        if (loginResult == null) {
                            GeminiLogger.e("Facebook Login / Register Failed - Facebook", null, category = LogCategory.NETWORK)
                            GeminiLogger.sendEvent("Facebook Login / Register Failed - Facebook", SentryLevel.ERROR)
                            val error = AuthenticationResponse.Error(type = AuthenticationError.UNKNOWN__)
                            loginCompletion(error, null)
                            return
                        }
                        val token = loginResult.accessToken.token
                        // The site id resource must parse as an integer, or toInt throws. The
                        // provider name becomes "facebook", lowercased with the app's current
                        // locale.
                        val site = Site(
                                id = activity.resources.getString(R.string.site_id).toInt(),
                                code = activity.resources.getString(R.string.site_code),
                                type = 3000,
                                provider = Authenticator.Facebook.name.lowercase(currentLocale(activity.resources)),
                                token = token)

                        // Social login starts only after the Graph call returns, and it runs even
                        // when the profile JSON is null.
                        val request = GraphRequest.newMeRequest(loginResult.accessToken) { json, response ->
                            val email = if (json != null) json.optString("email") else null
                            val name = if (json != null) json.optString("name") else null

                            // Missing profile fields become empty strings rather than null.
                            account = GeminiAccount(email = email ?: "", fullName = name ?: "")

                            geminiApolloClient?.socialLogin(site) {
                                loginCompletion(it, account)
                            }
                        }
                        val parameters = Bundle()
                        // Limits the Graph response to the two fields read above.
                        parameters.putString("fields", "email, name")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {
                        GeminiLogger.w("User cancelled login", null, category = LogCategory.USER_INTERACTION)
                        GeminiLogger.sendEvent("Facebook Login / Register Canceled", SentryLevel.WARNING)
                        // Cancellation uses the same error type as failures. Only the "Cancelled"
                        // message sets it apart.
                        val error = AuthenticationResponse.Error(type = AuthenticationError.UNKNOWN__, message = "Cancelled")
                        loginCompletion(error, null)
                    }

                    override fun onError(exception: FacebookException) {
                        GeminiLogger.e("FAILED", mapOf("exception" to exception.toString()), category = LogCategory.NETWORK)
                        GeminiLogger.sendEvent("Facebook Login / Register Failed - Facebook", SentryLevel.WARNING)
                        // When the exception has no localized message, the error type's raw value
                        // is used as the message.
                        val error = AuthenticationResponse.Error(
                                type = AuthenticationError.UNKNOWN__,
                                message = exception.localizedMessage
                                        ?: AuthenticationError.UNKNOWN__.rawValue)
                        loginCompletion(error, null)
                    }
                })
    }

    fun login(completion: (AuthenticationResponse, GeminiAccount?) -> Unit) {
        loginCompletion = completion
        LoginManager.getInstance().logIn(activity, permissions)
    }

    fun logout() {
        LoginManager.getInstance().logOut()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with any request code other than Facebook's are ignored here.
        if (Authenticator.Facebook.requestCode == requestCode) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }
}
