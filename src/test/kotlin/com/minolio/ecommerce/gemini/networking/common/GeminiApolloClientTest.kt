/*
 * Drives GeminiApolloClient's callback-based shop API calls end to end. setUp starts ShopApiServer
 * on the app's api_url resource and builds a client against that same URL. Each test sends real
 * requests and blocks on their callbacks through await. The tests cover register and login, forgot
 * password, the two-step social login that asks for missing details, the providers and
 * register-form queries, and site properties with their fallback to string resources. Accounts use
 * fresh random emails, so one test's registrations never clash with another's.
 */
package com.minolio.ecommerce.gemini.networking.common

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.apollographql.apollo.api.Input
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gemini.networking.forgotPassword.ForgotPasswordResponse
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.registerForm.Validator
import com.minolio.ecommerce.gemini.networking.siteProperties.SitePropertiesResponse
import com.minolio.ecommerce.gemini.networking.socialLoginProviders.SocialLoginProvidersResponse
import com.minolio.ecommerce.gemini.networking.socialLoginService.Site
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError
import com.minolio.ecommerce.gemini.networking.type.FormFieldType
import com.minolio.ecommerce.gemini.networking.type.SocialLoginMissingInformation
import com.minolio.ecommerce.gemini.networking.type.ValidatorName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import shopapi.ShopApiServer
import java.util.TreeMap
import java.util.UUID

/**
 * The app's shop API operations through [GeminiApolloClient], against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GeminiApolloClientTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built but never set up; it only serves as the activity argument some calls take.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private lateinit var client: GeminiApolloClient

    @Before
    fun setUp() {
        // Server and client read the same resource, so they always agree on the address.
        val apiUrl = context.getString(R.string.api_url)
        ShopApiServer.start(apiUrl)
        client = GeminiApolloClient(apiUrl = apiUrl, context = context, userAndSessionIds = Pair("user", "session"))
    }

    @Test
    fun registerThenLoginChecksThePassword() {
        val email = newEmail()
        assertTrue(await { client.register(email, "password1", "Ann Lee", "OPT_IN", "", "", activity, it) } is AuthenticationResponse.Success)
        assertTrue(await { client.login(email, "password1", activity, it) } is AuthenticationResponse.Success)
        // A wrong password gives an Error carrying FAILED_LOGIN, not a Success.
        assertEquals(AuthenticationError.FAILED_LOGIN, (await { client.login(email, "password2", activity, it) } as AuthenticationResponse.Error).error)

        // The uppercased address still counts as taken, so emails are compared without regard to
        // case.
        val emailInUse = await { client.register(email.uppercase(), "password1", "Ann Lee", "", "", "", activity, it) }
        assertEquals(AuthenticationError.EMAIL_IN_USE, (emailInUse as AuthenticationResponse.Error).error)
        // An empty name is rejected as INVALID_DATA, and description names the failing field.
        val noName = await { client.register(newEmail(), "password1", "", "", "", "", activity, it) } as AuthenticationResponse.Error
        assertEquals(AuthenticationError.INVALID_DATA to "fullName", noName.error to noName.description)
    }

    @Test
    fun forgotPasswordChecksTheEmail() {
        val email = newEmail()
        await { client.register(email, "password1", "Ann Lee", "", "", "", activity, it) }
        assertEquals(ForgotPasswordResponse.Success, await { client.forgotPassword(email, activity, it) })
        // An unknown email yields an Error whose text is the app's own forgotten-password string,
        // not a server message.
        assertEquals(
            ForgotPasswordResponse.Error(context.getString(R.string.account_login_forgottenpassword_error_text)),
            await { client.forgotPassword(newEmail(), activity, it) }
        )
    }

    @Test
    fun socialLoginWithAnUnknownTokenAsksForTheMissingInformation() {
        // A random token is one the server has never seen, so social login finds no account and
        // asks for more data.
        val site = Site(id = 1, code = "en", type = 3000, provider = "google", token = UUID.randomUUID().toString())
        // MissingInformation carries a form of the fields still needed and a token for the
        // follow-up call.
        val missing = await { client.socialLogin(site, it) } as AuthenticationResponse.MissingInformation
        assertEquals(listOf("email", "fullName", "marketingConsent"), (missing.form as RegisterFormResponse.Success).fields.map { it.name })

        val token = missing.socialLoginToken!!
        val noName = SocialLoginMissingInformation(email = Input.optional(newEmail()), fullName = Input.optional(null))
        val askedAgain = await { client.sendSocialLoginMissingInformation(token, noName, it) }
        // The rejected field comes back in errorMessage, and the answer is again
        // MissingInformation.
        assertEquals("fullName", (askedAgain as AuthenticationResponse.MissingInformation).errorMessage)

        val answers = SocialLoginMissingInformation(
            Input.optional(newEmail()), Input.optional(null), Input.optional("Ann Lee"), Input.optional(null), Input.optional("OPT_OUT")
        )
        assertTrue(await { client.sendSocialLoginMissingInformation(token, answers, it) } is AuthenticationResponse.Success)
        // Once the answers are accepted, the same site and token log in directly.
        assertTrue(await { client.socialLogin(site, it) } is AuthenticationResponse.Success)
    }

    @Test
    fun combinedQueryGivesTheProvidersAndTheRegisterForm() {
        val providers = await { client.getSocialLoginProviders(it) } as SocialLoginProvidersResponse.Success
        assertEquals(listOf("facebook", "google"), providers.providers.map { it.code })

        val form = await { client.getRegisterForm(it) } as RegisterFormResponse.Success
        assertEquals("ACCOUNT_CREATION", form.identifier)
        assertEquals(
            listOf("email", "password", "fullName", "phoneNumber", "referrerCode", "marketingConsent"),
            form.fields.map { it.name }
        )
        // Index 1 is the password field, per the field order asserted just above.
        val password = form.fields[1]
        assertEquals(FormFieldType.PASSWORD, password.type)
        assertTrue(password.required && password.confirmable)
        // Validator values are strings, so the limits compare as "8" and "64".
        assertEquals(listOf(Validator(ValidatorName.MIN_LENGTH, "8"), Validator(ValidatorName.MAX_LENGTH, "64")), password.validators)
        // Option keys keep the server's order.
        assertEquals(listOf("OPT_IN", "OPT_OUT"), form.fields[5].options.keys.toList())
    }

    @Test
    fun sitePropertiesComeFromTheServerElseFromTheResources() {
        val properties = NetworkingSiteProperties.getInstance(context, client)
        // With an empty remote map, getString falls back to the string resources.
        properties.remoteSiteProperties = TreeMap(String.CASE_INSENSITIVE_ORDER)
        val key = "general.form.input.validation.pattern"
        // The backslash keeps ${path} as a literal placeholder rather than a Kotlin template, and
        // getString replaces it with "email address".
        val path = linkedMapOf("\${path}" to "email address")
        assertEquals("email address is not valid", properties.getString(key, path))

        val response = await { client.getSiteProperties(it) } as SitePropertiesResponse.Success
        // The server's properties are turned into a case-insensitive sorted map, which is why the
        // uppercased key below still finds its value.
        properties.setRemoteSiteProperties(response.siteProperties.map { it.key to it.value }.toMap().toSortedMap(String.CASE_INSENSITIVE_ORDER))
        assertEquals("Please enter a valid email address", properties.getString(key.uppercase(), path))
        // A key with neither a remote value nor a resource comes back as the key itself.
        assertEquals("no.such.key", properties.getString("no.such.key"))

        // Each AuthenticationError, in declaration order, maps through getMessage to its own
        // string resource.
        assertEquals(
            listOf(
                R.string.account_login_error_failed_login, R.string.account_login_error_invalid_data,
                R.string.errors_account_emailinuse, R.string.errors_general_unknown
            ).map { context.getString(it) },
            AuthenticationError.values().map { getMessage(it, properties) }
        )
    }

    private fun newEmail() = "${UUID.randomUUID()}@example.com"

    /**
     * Runs [call] and idles the main looper until its completion has run.
     */
    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        // Null means "not answered yet", which is why T is bounded by Any: a completion can't
        // deliver null.
        var result: T? = null
        // call returns at once; result is only set later, when the main looper runs the
        // completion.
        call { result = it }
        // After ten seconds without a result the test fails with "no response" rather than
        // hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null) {
            check(System.currentTimeMillis() < deadline) { "no response" }
            shadowOf(Looper.getMainLooper()).idle()
            // Sleeping gives the network side time to post its reply before the looper is idled
            // again.
            Thread.sleep(10)
        }
        return result!!
    }
}
