// Stands in for the shop's GraphQL API (Gemini), which the app reaches through GeminiApolloClient
// at R.string.api_url: a small HTTP server on this machine that answers the app's operations by
// their operationName and variables, working on in-memory accounts.
package shopapi

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID

/**
 * The stand-in shop API server. [start] it with the app's `R.string.api_url`; it serves POST
 * requests on that URL's host, port and path.
 */
object ShopApiServer {
    /**
     * A system property rather than a field marks the server as started, so that classes loaded
     * again by another Robolectric sandbox of the same JVM see it too.
     */
    private const val STARTED_PROPERTY = "shopapi.ShopApiServer.started"

    /**
     * Starts the server once per JVM; later calls do nothing. Its threads are daemons, so it never
     * keeps the JVM alive.
     */
    fun start(apiUrl: String) {
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED_PROPERTY) != null) return
            val url = URI(apiUrl)
            val shop = Shop()
            val server = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
            server.createContext(url.path) { exchange ->
                val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val data = shop.answer(request.getString("operationName"), request.optJSONObject("variables") ?: JSONObject())
                val response = if (data != null) {
                    JSONObject().put("data", data)
                } else {
                    JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "Unknown operation")))
                }
                val bytes = response.toString().toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
            System.setProperty(STARTED_PROPERTY, apiUrl)
        }
    }
}

/**
 * The shop's data and the work behind each operation. Requests are handled one at a time on the
 * server's dispatcher thread.
 */
private class Shop {
    class Account(val password: String?, val details: JSONObject)

    /** Accounts by lower-cased e-mail address. */
    private val accounts = HashMap<String, Account>()

    /** The account's e-mail key for each "provider:token" of a social login. */
    private val socialLogins = HashMap<String, String>()

    /** The "provider:token" of each social login that waits for its missing information. */
    private val pendingSocialLogins = HashMap<String, String>()

    private val registerForm = form(
        "ACCOUNT_CREATION",
        field("email", "EMAIL", required = true, validators = listOf("EMAIL" to null)),
        field("password", "PASSWORD", required = true, confirmable = true, validators = listOf("MIN_LENGTH" to "8", "MAX_LENGTH" to "64")),
        field("fullName", "TEXT", required = true, validators = listOf("MAX_LENGTH" to "100")),
        field("phoneNumber", "TELEPHONE", validators = listOf("REGEX" to "^\\+?[0-9 ]{6,20}$")),
        field("referrerCode", "TEXT", validators = listOf("MAX_LENGTH" to "20")),
        field("marketingConsent", "MARKETING_CONSENT", options = listOf("OPT_IN" to "Yes, send me offers and news", "OPT_OUT" to "No, thanks"))
    )

    private val missingInformationForm = form(
        "SOCIAL_LOGIN_MISSING_INFORMATION",
        field("email", "EMAIL", required = true, validators = listOf("EMAIL" to null)),
        field("fullName", "TEXT", required = true, validators = listOf("MAX_LENGTH" to "100")),
        field("marketingConsent", "MARKETING_CONSENT", options = listOf("OPT_IN" to "Yes, send me offers and news", "OPT_OUT" to "No, thanks"))
    )

    private val socialLoginProviders = listOf("facebook" to "Facebook", "google" to "Google")

    private val siteProperties = linkedMapOf(
        "account.login.socialloginerror.unknown.message" to "Sorry, we could not sign you in with that account. Please try again or use your email address.",
        "general.form.input.validation.pattern" to "Please enter a valid \${path}",
        "account.newAccount.createAccountForm.termsAndConditions.text.pt1" to "By creating an account you agree to our",
        "account.newAccount.createAccountForm.termsAndConditions.text.pt2" to "terms and conditions",
        "account.newAccount.createAccountForm.termsAndConditions.text.pt3" to "and",
        "account.newAccount.createAccountForm.termsAndConditions.text.pt4" to "privacy policy"
    )

    /**
     * The data of [operation]'s response, or null for an operation this API does not have.
     */
    fun answer(operation: String, variables: JSONObject): JSONObject? = when (operation) {
        "GeminiAndroidLogin" -> JSONObject().put("login", login(variables))
        "GeminiAndroidRegister" -> JSONObject().put("register", register(variables))
        "GeminiAndroidForgotPassword" -> JSONObject().put("forgottenPassword", variables.text("email").lowercase() in accounts)
        "GeminiAndroidSocialLogin" -> JSONObject().put("socialLogin", socialLogin(variables))
        "GeminiAndroidCompleteSocialLogin" -> JSONObject().put("completeSocialLogin", completeSocialLogin(variables))
        "GeminiAndroidGet_SocialLoginProviders_RegisterForm" -> JSONObject()
            .put("socialLoginProviders", JSONArray(socialLoginProviders.map { (code, name) ->
                JSONObject().put("__typename", "SocialLoginProvider").put("code", code).put("name", name).put("iconUrl", JSONObject.NULL)
            }))
            .put("registerForm", registerForm)
        "GeminiAndroidGet_SiteProperties" -> JSONObject().put("siteProperties", JSONArray(siteProperties.map { (key, value) ->
            JSONObject().put("__typename", "SiteProperty").put("key", key).put("value", value)
        }))
        else -> null
    }

    private fun login(v: JSONObject): JSONObject {
        val account = accounts[v.text("email").lowercase()]
        return if (account?.password != null && account.password == v.text("password")) signedIn(AUTHENTICATION)
        else refused(AUTHENTICATION, "FAILED_LOGIN")
    }

    private fun register(v: JSONObject): JSONObject {
        firstMissing(registerForm, v)?.let { return refused(AUTHENTICATION, "INVALID_DATA", it) }
        val email = v.text("email").lowercase()
        if (email in accounts) return refused(AUTHENTICATION, "EMAIL_IN_USE")
        accounts[email] = Account(v.text("password"), details(registerForm, v))
        return signedIn(AUTHENTICATION)
    }

    /**
     * A known provider token signs in; an unknown one waits for the missing information under a
     * new social login token.
     */
    private fun socialLogin(v: JSONObject): JSONObject {
        if (v.isNull("token")) return refused(SOCIAL_LOGIN, "FAILED_LOGIN")
        val link = v.text("provider") + ":" + v.text("token")
        if (link in socialLogins) return signedIn(SOCIAL_LOGIN)
        val socialLoginToken = UUID.randomUUID().toString()
        pendingSocialLogins[socialLoginToken] = link
        return missingInformation(socialLoginToken, null)
    }

    /**
     * Creates the account of a waiting social login from its missing information and links the
     * provider token to it.
     */
    private fun completeSocialLogin(v: JSONObject): JSONObject {
        val socialLoginToken = v.text("socialLoginToken")
        val link = pendingSocialLogins[socialLoginToken] ?: return refused(SOCIAL_LOGIN, "FAILED_LOGIN")
        val input = v.getJSONObject("input")
        firstMissing(missingInformationForm, input)?.let { return missingInformation(socialLoginToken, it) }
        val email = input.text("email").lowercase()
        if (email in accounts) return refused(SOCIAL_LOGIN, "EMAIL_IN_USE")
        accounts[email] = Account(null, details(missingInformationForm, input))
        socialLogins[link] = email
        pendingSocialLogins.remove(socialLoginToken)
        return signedIn(SOCIAL_LOGIN)
    }

    private fun signedIn(typename: String) = result(typename)
        .put("token", UUID.randomUUID().toString())

    private fun refused(typename: String, error: String, message: String? = null) = result(typename)
        .put("error", error)
        .put("message", message ?: JSONObject.NULL)

    /**
     * [invalidField] names a required field that was left empty, when that is why the form comes
     * again.
     */
    private fun missingInformation(socialLoginToken: String, invalidField: String?) = result(SOCIAL_LOGIN)
        .put("error", "INVALID_DATA")
        .put("message", invalidField ?: "Missing information")
        .put("socialLoginToken", socialLoginToken)
        .put("form", missingInformationForm)

    /**
     * A result with every field null, for the callers to fill in; fields the operation did not
     * select are left unread by the client.
     */
    private fun result(typename: String) = JSONObject()
        .put("__typename", typename)
        .put("token", JSONObject.NULL)
        .put("error", JSONObject.NULL)
        .put("message", JSONObject.NULL)
        .put("socialLoginToken", JSONObject.NULL)
        .put("form", JSONObject.NULL)

    private fun firstMissing(form: JSONObject, values: JSONObject): String? = fields(form)
        .firstOrNull { it.getBoolean("required") && values.text(it.getString("name")).isBlank() }
        ?.getString("name")

    /** The answers to [form]'s fields, kept with the account. */
    private fun details(form: JSONObject, values: JSONObject) = JSONObject().apply {
        fields(form).forEach { put(it.getString("name"), values.text(it.getString("name"))) }
    }

    private fun fields(form: JSONObject): List<JSONObject> = form.getJSONArray("fields").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    companion object {
        const val AUTHENTICATION = "AuthenticationResponse"
        const val SOCIAL_LOGIN = "SocialLoginResponse"

        /** A variable's text; "" when it is absent or null. */
        fun JSONObject.text(name: String): String = if (isNull(name)) "" else getString(name)

        fun form(identifier: String, vararg fields: JSONObject): JSONObject = JSONObject()
            .put("__typename", "Form")
            .put("identifier", identifier)
            .put("fields", JSONArray(fields.toList()))

        fun field(
            name: String,
            type: String,
            required: Boolean = false,
            confirmable: Boolean = false,
            validators: List<Pair<String, String?>> = emptyList(),
            options: List<Pair<String, String>> = emptyList()
        ): JSONObject = JSONObject()
            .put("__typename", "FormField")
            .put("confirmable", confirmable)
            .put("required", required)
            .put("name", name)
            .put("type", type)
            .put("validators", JSONArray(validators.map { (validator, argument) ->
                JSONObject().put("__typename", "Validator").put("name", validator).put("argument", argument ?: JSONObject.NULL)
            }))
            .put("answerOptions", JSONArray(options.map { (key, text) ->
                JSONObject().put("__typename", "AnswerOption").put("optionKey", key).put("translation", text)
            }))
    }
}
