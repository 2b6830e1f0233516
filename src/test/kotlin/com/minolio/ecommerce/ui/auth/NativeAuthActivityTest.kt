/*
 * Drives NativeAuthActivity under Robolectric against a ShopApiServer started before each test at
 * the app's api_url, and checks the register, sign-in, forgot-password, Facebook and Google flows
 * end to end. Each test opens the screen through open(), which waits until the register form, the
 * social buttons and the remote site properties have arrived, because the server answers on
 * another thread. Every check of a server answer goes through waitUntil, which idles the main
 * looper until a condition holds or ten seconds pass. A flow counts as successful through
 * assertSignedIn: the activity finishes with RESULT_OK, returns the same RETURN_URL, and the
 * session cookie reads as signed in. Cookies are cleared after each test, so no session carries
 * over.
 */
package com.minolio.ecommerce.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gravity.dynamicForm.DynamicForm
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.forgotpassword.ForgotPasswordViewState
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.formItem.FormItemViewState
import com.minolio.ecommerce.gravity.formItem.confirmable.ConfirmableFormItem
import com.minolio.ecommerce.gravity.missinginformation.MissingInformationView
import com.minolio.ecommerce.networking.HorizonAPI
import com.minolio.ecommerce.ui.common.WebViewActivity
import com.minolio.ecommerce.ui.common.isUserAuthenticated
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shopapi.ShopApiServer
import java.util.UUID

/**
 * Native sign-in against the shop API stand-in: sign in, register, forgot password, social sign-in, terms links.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAuthActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Sent as the RETURN_URL extra, and expected back unchanged in the result intent of every
     * successful sign-in.
     */
    private val returnUrl = "https://www.lookfantastic.com/wishlists.account"

    /**
     * Runs before every test, so each flow talks to a server at the same URL the app's own client
     * uses.
     */
    @Before
    fun startServer() = ShopApiServer.start(context.getString(R.string.api_url))

    /**
     * Removing every cookie resets isUserAuthenticated, so a sign-in in one test cannot make the
     * next test start signed in.
     */
    @After
    fun signOut() = CookieManager.getInstance().removeAllCookies(null)

    /** The screen once its register form, social providers and site properties have come. */
    private fun open(): NativeAuthActivity {
        val intent = Intent(context, NativeAuthActivity::class.java).putExtra("RETURN_URL", returnUrl)
        // setup() runs create, start and resume, so the screen has already sent its requests when
        // the wait below begins.
        val activity = Robolectric.buildActivity(NativeAuthActivity::class.java, intent).setup().get()
        // All three arrive asynchronously from the server. Without this wait, tests that click
        // sign-up or a social button would act on an empty container.
        waitUntil {
            activity.registerView.dynamicForm.childCount > 0 && activity.loginView.socialContainer.childCount > 0 &&
                activity.loginView.viewModel.remoteSiteProperties != null
        }
        return activity
    }

    /**
     * The wait must come first, because the result code and the result intent are only final once
     * the activity finishes.
     */
    private fun assertSignedIn(activity: NativeAuthActivity) {
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(returnUrl, shadowOf(activity).resultIntent.getStringExtra("RETURN_URL"))
        assertTrue(isUserAuthenticated(context.resources))
    }

    /**
     * Walks the form's children in order and sets text only where the field's view-model name has
     * a value in the map. Fields missing from the map are left empty, e.g. phoneNumber and
     * referrerCode in the register test.
     */
    private fun DynamicForm.fill(values: Map<String, String>) = (0 until childCount).map { getChildAt(it) }.forEach { field ->
        val value = values[(field as FormField).viewModel.name] ?: return@forEach
        // A confirmable field gets the same value in its first two children, so the entry and its
        // repeat match. A field that matches neither branch is skipped.
        when (field) {
            is ConfirmableFormItem -> (0..1).forEach { (field.getChildAt(it) as FormItem).inputField.setText(value) }
            is FormItem -> field.inputField.setText(value)
        }
    }

    @Test
    fun registerCreatesTheAccountAndTermsLinksOpenTheirPages() {
        val activity = open()
        // Switches from the login view to the register view, whose form open() has already waited
        // for.
        activity.loginView.btnSignUp.performClick()
        val form = activity.registerView.dynamicForm
        // Pins the field names, and their order, of the register form loaded during open().
        assertEquals(listOf("email", "password", "fullName", "phoneNumber", "referrerCode", "marketingConsent"),
            (0 until form.childCount).map { (form.getChildAt(it) as FormField).viewModel.name })

        val terms = activity.registerView.findViewById<TextView>(R.id.gravity_register_terms)
        val text = terms.text as Spanned
        // Clicks each clickable span in turn and captures the activity it started. The result
        // holds one intent per link, in the order getSpans returns the spans.
        val opened = text.getSpans(0, text.length, ClickableSpan::class.java).map {
            it.onClick(terms)
            shadowOf(activity).nextStartedActivity
        }
        // distinct() collapses the list, so every link must open WebViewActivity. A single
        // different target would add a second entry.
        assertEquals(listOf(WebViewActivity::class.java.name), opened.map { it.component!!.className }.distinct())
        // The terms page must come first and the privacy page second, each passed as a full site
        // URL in the url extra.
        assertEquals(listOf("/info/terms-and-conditions.list", "/info/privacy-policy.list").map { "https://www.lookfantastic.com$it" },
            opened.map { it.getStringExtra("url") })

        // Only three fields are filled. The fresh random email keeps this registration from
        // colliding with accounts created earlier on the same server.
        form.fill(mapOf("email" to newEmail(), "password" to "password1", "fullName" to "Ann Lee"))
        activity.registerView.signUp.performClick()
        assertSignedIn(activity)
    }

    @Test
    fun signInRefusesAnEmptyEmailAndShowsAWrongPassword() {
        // Created through the API client before the screen opens, so an account with password1
        // already exists.
        val email = registeredEmail()
        val activity = open()
        val login = activity.loginView
        login.formItemPassword.inputField.setText("password1")
        // The email field is still empty at this point.
        login.btnSignIn.performClick()
        // refused before any request: the button is at once enabled again, the field shows why
        assertTrue(login.btnSignIn.isEnabled)
        assertEquals(FormItemViewState.Error("Email address is required"), login.formItemEmail.viewModel.state)

        login.formItemEmail.inputField.setText(email)
        login.formItemPassword.inputField.setText("password2")
        login.btnSignIn.performClick()
        // password2 is wrong for this account, so the server refuses the sign-in. The answer comes
        // back asynchronously, so the test waits for the message to appear.
        waitUntil { login.messageError.visibility == View.VISIBLE }
        assertEquals(context.getString(R.string.account_login_error_failed_login), login.messageError.text.toString())
        // A refused sign-in leaves the screen open for another try.
        assertFalse(activity.isFinishing)

        // The same screen then signs in with the right password, which shows that an earlier error
        // does not block a retry.
        login.formItemPassword.inputField.setText("password1")
        login.btnSignIn.performClick()
        assertSignedIn(activity)
    }

    @Test
    fun forgotPasswordSendsTheLinkOnlyForAKnownEmail() {
        val email = registeredEmail()
        // Taps the forgot-password link on the login view, then works with the forgot-password
        // view that the login view holds.
        val forgotPassword = open().loginView.apply { findViewById<View>(R.id.gravity_login_forgot_password_link).performClick() }.forgotPassword
        // A random address that was never registered, which must come back as an error.
        forgotPassword.formItemEmail.inputField.setText(newEmail())
        forgotPassword.btnResetPassword.performClick()
        waitUntil { forgotPassword.formItemEmail.viewModel.state is FormItemViewState.Error }
        assertEquals(FormItemViewState.Error(context.getString(R.string.account_login_forgottenpassword_error_text)),
            forgotPassword.formItemEmail.viewModel.state)

        forgotPassword.formItemEmail.inputField.setText(email)
        forgotPassword.btnResetPassword.performClick()
        // ResetDetailsSent carries an address, so the equality check also proves the link went to
        // the email that was typed.
        waitUntil { forgotPassword.viewModel.state is ForgotPasswordViewState.ResetDetailsSent }
        assertEquals(ForgotPasswordViewState.ResetDetailsSent(email), forgotPassword.viewModel.state)
    }

    /** Signs in with Facebook as a new user, up to the missing-information form. */
    private fun facebookSignInOfANewUser(activity: NativeAuthActivity): MissingInformationView {
        // Child 0 of socialContainer is clicked as the Facebook button, so a change in provider
        // order changes what this clicks.
        activity.loginView.socialContainer.getChildAt(0).performClick()
        // The started request is both checked and reused as the key of the reply below.
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginManager.ACTION_LOGIN, signIn.intent.action)
        // Replies to that request with RESULT_OK, a random access token and a profile JSON that
        // holds an email and a name.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, Intent()
            .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString())
            .putExtra(LoginManager.EXTRA_PROFILE, JSONObject().put("email", "ann@example.com").put("name", "Ann Lee").toString()))

        val missingInfo = activity.findViewById<MissingInformationView>(R.id.missing_info)
        // Both the view and its form must be ready before the caller fills the form.
        waitUntil { missingInfo.visibility == View.VISIBLE && missingInfo.dynamicForm.childCount > 0 }
        // The login view is hidden while the missing information is asked for.
        assertEquals(View.GONE, activity.loginView.visibility)
        return missingInfo
    }

    @Test
    fun facebookSignInOfANewUserAsksForTheMissingInformation() {
        val activity = open()
        val missingInfo = facebookSignInOfANewUser(activity)
        missingInfo.dynamicForm.fill(mapOf("email" to newEmail(), "fullName" to "Ann Lee"))
        missingInfo.btnContinue.performClick()
        assertSignedIn(activity)
    }

    @Test
    fun missingInformationRefusedShowsTheErrorOnTheLoginForm() {
        val email = registeredEmail()
        val activity = open()
        val missingInfo = facebookSignInOfANewUser(activity)
        // Reusing an address that already has an account is what makes the server refuse the
        // missing information here.
        missingInfo.dynamicForm.fill(mapOf("email" to email, "fullName" to "Ann Lee"))
        missingInfo.btnContinue.performClick()
        waitUntil { activity.loginView.messageError.visibility == View.VISIBLE }
        // After the refusal the login view returns and the missing-information view is hidden
        // again.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(activity.loginView.visibility, missingInfo.visibility))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun googleAccountNameLeavesOutAMissingFamilyName() {
        // The authenticator is built directly on an opened screen, so its result handler can be
        // called without a real Google sign-in.
        val google = GoogleAuthenticator(open())
        var account: GeminiAccount? = null
        google.login { _, it -> account = it }
        // Only a given name is supplied and no family-name extra is set. The expected full name is
        // therefore exactly "Ann", with nothing appended.
        google.onActivityResult(Authenticator.Google.requestCode, Activity.RESULT_OK, Intent()
            .putExtra(GoogleSignIn.EXTRA_EMAIL, "ann@example.com").putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Ann")
            .putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, UUID.randomUUID().toString()))
        // The account arrives through the callback after an asynchronous exchange, so the test
        // waits for it.
        waitUntil { account != null }
        assertEquals("Ann", account!!.fullName)
    }

    /**
     * A UUID local part makes each address unique across tests and across runs against the same
     * server.
     */
    private fun newEmail() = "${UUID.randomUUID()}@example.com"

    /** The e-mail of a new account (password "password1") made through the app's shop API client. */
    private fun registeredEmail(): String {
        val email = newEmail()
        var registered: AuthenticationResponse? = null
        // client!! fails at once if HorizonAPI has no client. The register call also takes an
        // Activity, so a bare one is built just for it.
        HorizonAPI.getInstance(context).client!!.register(email, "password1", "Ann Lee", "", "", "",
            Robolectric.buildActivity(Activity::class.java).get()) { registered = it }
        // Waits only until a response arrives and does not check what it says.
        waitUntil { registered != null }
        return email
    }

    /** Idles the main looper until [done] (the stand-in server answers on its own thread). */
    private fun waitUntil(done: () -> Boolean) {
        // Ten-second limit. Going past it fails the test with IllegalStateException "timed out"
        // instead of letting it hang.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs main-thread work posted so far, such as callbacks handed over from the server's
            // thread, before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives the server thread time, so the loop does not spin.
            Thread.sleep(10)
        }
    }
}
