/*
 * Runs Google sign-in from an activity and trades the resulting server auth code for an app login.
 * login stores the completion and launches the sign-in intent, and the host activity must forward
 * its results to onActivityResult. That method reads the signed-in account, builds a Site request
 * carrying the server auth code and hands it to the Apollo client's socialLogin. It then reports
 * the response together with a GeminiAccount made from the email and name. Sign-in failures are
 * logged and reported as error responses with no account.
 */
package com.minolio.ecommerce.ui.auth

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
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

class GoogleAuthenticator(private val activity: Activity) {

    private var account: GeminiAccount? = null
    /**
     * Requesting a server auth code for the configured client id is what fills serverAuthCode
     * later, and requestEmail makes the email available for the GeminiAccount.
     */
    private val gso: GoogleSignInOptions =
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestServerAuthCode(activity.resources.getString(R.string.google_sign_in_horizon_client_id))
            .requestEmail()
            .build()
    /**
     * This is lazy, so the HorizonAPI client is fetched only at the first social login. If it is
     * null, socialLogin is skipped and the completion is never called.
     */
    private val geminiApolloClient: GeminiApolloClient? by lazy {

        HorizonAPI.getInstance(activity.applicationContext).client
    }

    /**
     * This is set by login. If a completion call is reached before login has ever run, accessing
     * this lateinit property throws.
     */
    private lateinit var loginCompletion: ((AuthenticationResponse, GeminiAccount?) -> Unit)
    private val client: GoogleSignInClient = GoogleSignIn.getClient(activity, gso)

    fun login(completion: (AuthenticationResponse, GeminiAccount?) -> Unit) {
        loginCompletion = completion
        activity.startActivityForResult(client.signInIntent, Authenticator.Google.requestCode)
    }

    fun logout() {
        client.signOut()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with any other request code are ignored, so the activity can forward all of its
        // results here.
        if (Authenticator.Google.requestCode == requestCode) {
            try {
                // getResult throws ApiException when sign-in did not succeed, and the catch below
                // turns that into an error response.
                var result: GoogleSignInAccount? =
                    GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)

                if (result == null) {
                    loginCompletion(AuthenticationResponse.Error(AuthenticationError.FAILED_LOGIN), null)
                    return
                }

                // The site id is parsed from a string resource, so a non-numeric value throws
                // NumberFormatException, which this try does not catch.
                val socialLoginService = Site(
                    id = activity.resources.getString(R.string.site_id).toInt(),
                    code = activity.resources.getString(R.string.site_code),
                    type = 3000,
                    provider = Authenticator.Google.name.toLowerCase(currentLocale(activity.resources)),
                    token = result.serverAuthCode
                )
                // The display name joins the given and family names that are present with a space.
                // For example, Ann alone gives "Ann", and Ann plus Lee gives "Ann Lee".
                geminiApolloClient?.socialLogin(socialLoginService) { response ->
                    loginCompletion(response, GeminiAccount(result.email, listOfNotNull(result.givenName, result.familyName).joinToString(" ")))
                }
            } catch (e: ApiException) {

                // Every status code ends in the same UNKNOWN__ error with a null account. The
                // branches differ only in what gets logged, with cancellation and developer errors
                // sending extra events.
                when (e.statusCode) {
                    GoogleSignInStatusCodes.CANCELED -> {
                        GeminiLogger.sendEvent("Google Login / Register Cancelled", SentryLevel.WARNING)
                        GeminiLogger.e("Google Login Failed", null, LogCategory.NETWORK)
                        GeminiLogger.sendEvent("Google Login / Register Failed - Google", SentryLevel.ERROR)
                        loginCompletion(AuthenticationResponse.Error(AuthenticationError.UNKNOWN__), null)
                    }
                    CommonStatusCodes.DEVELOPER_ERROR -> {
                        GeminiLogger.e(
                            "FAILED", mapOf("error" to "google_developer_error(10)"),
                            LogCategory.NETWORK
                        )
                        GeminiLogger.sendEvent("Google Login / Register Failed - Google", SentryLevel.ERROR)
                        GeminiLogger.e("Google Login Failed", null, LogCategory.NETWORK)
                        GeminiLogger.sendEvent("Google Login / Register Failed - Google", SentryLevel.ERROR)

                        loginCompletion(AuthenticationResponse.Error(AuthenticationError.UNKNOWN__), null)
                    }
                    else -> {
                        GeminiLogger.e("Google Login Failed", null, LogCategory.NETWORK)
                        GeminiLogger.sendEvent("Google Login / Register Failed - Google", SentryLevel.ERROR)

                        loginCompletion(AuthenticationResponse.Error(AuthenticationError.UNKNOWN__), null)
                    }
                }
            }
        }
    }
}
