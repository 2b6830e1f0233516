/*
 * Wraps one ApolloClient for the sign-in flows. Each public method builds a query or mutation,
 * enqueues it, and hands a callback object, built by callback, a mapper from Data to one of the
 * response classes plus a failure value. callback chooses between the two, logs failures with
 * GeminiLogger and posts the result to mainThread. Sign-in results pass through
 * authenticationResponse, and social ones pass first through socialLoginResponse; any form is
 * turned into a RegisterFormResponse by registerFormResponse. Error texts come from the
 * NetworkingSiteProperties singleton, read at the moment a result is built.
 */
package com.minolio.ecommerce.gemini.networking.common

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.minolio.ecommerce.gemini.networking.GeminiAndroidCompleteSocialLoginMutation
import com.minolio.ecommerce.gemini.networking.GeminiAndroidForgotPasswordMutation
import com.minolio.ecommerce.gemini.networking.GeminiAndroidGet_SitePropertiesQuery
import com.minolio.ecommerce.gemini.networking.GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery
import com.minolio.ecommerce.gemini.networking.GeminiAndroidLoginMutation
import com.minolio.ecommerce.gemini.networking.GeminiAndroidRegisterMutation
import com.minolio.ecommerce.gemini.networking.GeminiAndroidSocialLoginMutation
import com.minolio.ecommerce.gemini.networking.forgotPassword.ForgotPasswordResponse
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.registerForm.Validator
import com.minolio.ecommerce.gemini.networking.siteProperties.SitePropertiesResponse
import com.minolio.ecommerce.gemini.networking.socialLoginProviders.SocialLoginProvidersResponse
import com.minolio.ecommerce.gemini.networking.socialLoginService.Site
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError
import com.minolio.ecommerce.gemini.networking.type.SocialLoginMissingInformation
import okhttp3.OkHttpClient

/**
 * The shop's GraphQL API at [apiUrl]. Every request carries the user and session ids and, when
 * given, the sdk's name and version as headers. Completions always run on the main thread; a
 * failed request completes with the response's error form.
 */
class GeminiApolloClient(
    apiUrl: String,
    private val context: Context,
    userAndSessionIds: Pair<String, String>,
    sdk: Pair<String, String>? = null
) {
    /**
     * Apollo calls the callbacks on its own threads, so results are handed to the main looper
     * through this handler.
     */
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * Built once, when the client is created. The interceptor runs on every request and uses
     * header, which replaces any value already set under the same name.
     */
    private val apolloClient: ApolloClient = ApolloClient.builder()
        .serverUrl(apiUrl)
        .okHttpClient(OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header(HEADER_USER_ID, userAndSessionIds.first)
                    .header(HEADER_SESSION_ID, userAndSessionIds.second)
                // request is a builder that header changes in place, so the result of let can be
                // dropped. A pair (a, b) is sent as "a/b".
                sdk?.let { request.header(HEADER_SDK, "${it.first}/${it.second}") }
                chain.proceed(request.build())
            }
            .build())
        .build()

    /**
     * [activity] is not needed: completions go to the main thread in any case.
     */
    fun login(email: String, password: String, activity: Activity, completion: (AuthenticationResponse) -> Unit) {
        // Login passes no message, so an error carries only its type. A null login gives
        // Error(UNKNOWN__).
        apolloClient.mutate(GeminiAndroidLoginMutation(email, password))
            .enqueue(callback("login", completion, { unknownError() }) { data ->
                authenticationResponse(data.login?.token, data.login?.error, null)
            })
    }

    /**
     * [activity] is not needed: completions go to the main thread in any case.
     */
    fun register(
        email: String,
        password: String,
        fullName: String,
        marketingConsent: String,
        phoneNumber: String,
        referralCode: String,
        activity: Activity,
        completion: (AuthenticationResponse) -> Unit
    ) {
        // Unlike login, register passes the server's message on, for example to name the field
        // behind INVALID_DATA.
        apolloClient.mutate(GeminiAndroidRegisterMutation(email, password, fullName, marketingConsent, phoneNumber, referralCode))
            .enqueue(callback("register", completion, { unknownError() }) { data ->
                authenticationResponse(data.register?.token, data.register?.error, data.register?.message)
            })
    }

    /**
     * An unknown e-mail address gets the "account.login.forgottenpassword.error.text" site property
     * as its error.
     */
    fun forgotPassword(email: String, activity: Activity, completion: (ForgotPasswordResponse) -> Unit) {
        // A lambda, so the site property is read only when a result is built. It serves both a
        // failed request and a forgottenPassword that is false or null, since only true counts as
        // success.
        val failed = { ForgotPasswordResponse.Error(siteProperties().getString(FORGOT_PASSWORD_ERROR_KEY)) }
        apolloClient.mutate(GeminiAndroidForgotPasswordMutation(email))
            .enqueue(callback("forgotPassword", completion, failed) { data ->
                if (data.forgottenPassword == true) ForgotPasswordResponse.Success else failed()
            })
    }

    fun socialLogin(site: Site, completion: (AuthenticationResponse) -> Unit) {
        // Site's fields are passed in the order the mutation's constructor declares them.
        apolloClient.mutate(GeminiAndroidSocialLoginMutation(site.id, site.code, site.type, site.provider, site.token))
            .enqueue(callback("socialLogin", completion, { unknownError() }) { data ->
                val result = data.socialLogin
                // When socialLogin is null, every argument is null, which ends in Error(UNKNOWN__)
                // through authenticationResponse.
                socialLoginResponse(result?.token, result?.error, result?.message, result?.socialLoginToken, result?.form)
            })
    }

    /**
     * Sends what a social login asked for, with the [token] its MissingInformation response gave.
     */
    fun sendSocialLoginMissingInformation(token: String, info: SocialLoginMissingInformation, completion: (AuthenticationResponse) -> Unit) {
        apolloClient.mutate(GeminiAndroidCompleteSocialLoginMutation(token, info))
            .enqueue(callback("sendSocialLoginMissingInformation", completion, { unknownError() }) { data ->
                val result = data.completeSocialLogin
                // Both mutations select the same five fields, so they share one mapping.
                socialLoginResponse(result?.token, result?.error, result?.message, result?.socialLoginToken, result?.form)
            })
    }

    fun getSocialLoginProviders(completion: (SocialLoginProvidersResponse) -> Unit) {
        // The same query as getRegisterForm; only its socialLoginProviders part is used here, and
        // a null list gives Error.
        apolloClient.query(GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery())
            .enqueue(callback("getSocialLoginProviders", completion, { SocialLoginProvidersResponse.Error }) { data ->
                data.socialLoginProviders
                    ?.let { providers -> SocialLoginProvidersResponse.Success(providers.map { SocialLoginProvidersResponse.Provider(it.code) }) }
                    ?: SocialLoginProvidersResponse.Error
            })
    }

    fun getRegisterForm(completion: (RegisterFormResponse) -> Unit) {
        // The message is the text for the key "errors.general.unknown", which getMessage picks for
        // UNKNOWN__.
        val failed = { RegisterFormResponse.Error(getMessage(AuthenticationError.UNKNOWN__, siteProperties())) }
        apolloClient.query(GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery())
            .enqueue(callback("getRegisterForm", completion, failed) { data ->
                data.registerForm?.let { registerFormResponse(it) } ?: failed()
            })
    }

    fun getSiteProperties(completion: (SitePropertiesResponse) -> Unit) {
        apolloClient.query(GeminiAndroidGet_SitePropertiesQuery())
            .enqueue(callback("getSiteProperties", completion, { SitePropertiesResponse.Error }) { data ->
                data.siteProperties
                    ?.let { properties -> SitePropertiesResponse.Success(properties.map { SitePropertiesResponse.SiteProperty(it.key, it.value) }) }
                    ?: SitePropertiesResponse.Error
            })
    }

    /**
     * Each call goes to the one app-wide instance; the arguments only reach it on its first
     * creation.
     */
    private fun siteProperties() = NetworkingSiteProperties.getInstance(context, this)

    private fun unknownError() = AuthenticationResponse.Error(AuthenticationError.UNKNOWN__)

    /**
     * A token means signed in; otherwise the error given, or UNKNOWN__ when there is none.
     */
    private fun authenticationResponse(token: String?, error: AuthenticationError?, message: String?): AuthenticationResponse =
        if (token != null) AuthenticationResponse.Success(token)
        else AuthenticationResponse.Error(error ?: AuthenticationError.UNKNOWN__, message)

    /**
     * A social login token without a session token means the shop asks for more details.
     */
    private fun socialLoginResponse(
        token: String?,
        error: AuthenticationError?,
        message: String?,
        socialLoginToken: String?,
        form: GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.RegisterForm?
    ): AuthenticationResponse =
        if (token == null && socialLoginToken != null) {
            // Example: token null, socialLoginToken "s", and both form and message null. The
            // result is MissingInformation whose form is Error with the unknown-error text and
            // whose error is UNKNOWN__.
            AuthenticationResponse.MissingInformation(
                form = form?.let { registerFormResponse(it) }
                    ?: RegisterFormResponse.Error(message ?: getMessage(AuthenticationError.UNKNOWN__, siteProperties())),
                socialLoginToken = socialLoginToken,
                error = error ?: AuthenticationError.UNKNOWN__,
                errorMessage = message
            )
        } else {
            // Reached when no social login token was given, or when a session token is present. A
            // session token wins even if a social login token came with it.
            authenticationResponse(token, error, message)
        }

    /**
     * Null answerOptions give an empty map, and null options are dropped. An option whose
     * translation is null shows its key: key "yes" maps to "yes". associate keeps the server's
     * order, and a repeated key keeps its last text.
     */
    private fun registerFormResponse(form: GeminiAndroidGet_SocialLoginProviders_RegisterFormQuery.RegisterForm) =
        RegisterFormResponse.Success(form.identifier, form.fields.map { field ->
            RegisterFormResponse.Field(
                name = field.name,
                type = field.type,
                validators = field.validators.map { Validator(it.name, it.argument) },
                confirmable = field.confirmable,
                required = field.required,
                options = field.answerOptions.orEmpty().filterNotNull()
                    .associate { it.optionKey to (it.translation?.toString() ?: it.optionKey) }
            )
        })

    /**
     * Maps the data of a response with [success], or gives [failure] for a failed request, a
     * response with errors or one without data; the result goes to [completion] on the main
     * thread.
     */
    private fun <T, R> callback(
        operation: String,
        completion: (R) -> Unit,
        failure: () -> R,
        success: (T) -> R
    ) = object : ApolloCall.Callback<T>() {
        override fun onResponse(response: Response<T>) {
            val data = response.data
            // Data that arrives alongside errors is dropped and treated as a failure.
            val result = if (data == null || response.hasErrors()) {
                GeminiLogger.e("$operation failed", mapOf("errors" to response.errors.toString()), LogCategory.NETWORK)
                failure()
            } else {
                success(data)
            }
            // success or failure runs on Apollo's thread, and only completion runs on the main
            // thread.
            mainThread.post { completion(result) }
        }

        override fun onFailure(e: ApolloException) {
            GeminiLogger.e("$operation failed", mapOf("exception" to e.toString()), LogCategory.NETWORK)
            // Here failure() is evaluated inside the posted block, so on the main thread, unlike
            // in onResponse.
            mainThread.post { completion(failure()) }
        }
    }

    companion object {
        private const val HEADER_USER_ID = "X-Gemini-User-Id"
        private const val HEADER_SESSION_ID = "X-Gemini-Session-Id"
        private const val HEADER_SDK = "X-Gemini-Sdk"
        private const val FORGOT_PASSWORD_ERROR_KEY = "account.login.forgottenpassword.error.text"
    }
}
