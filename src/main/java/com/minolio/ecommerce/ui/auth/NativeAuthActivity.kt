/*
 * Runs the native sign-in screen: one activity hosts a login view, a register view with a
 * server-driven dynamic form, a forgot-password sub-view and a missing-information form, and
 * switches their visibility as the user moves between them. onCreate binds the views, loads site
 * properties, wires the button listeners and creates the email, Facebook and Google
 * authenticators. It then fetches the register form and the social providers, whose replies fill
 * the forms and dismiss the shimmer overlay. Each successful sign-in ends in
 * handleAuthenticationSuccess, which stores the token, sets RESULT_OK and finishes; failures
 * restore a view and show a message. A social reply asking for missing information keeps its
 * social token in a field so that the later missing-info submit can send it back.
 */
package com.minolio.ecommerce.ui.auth

import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.Parcel
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.apollographql.apollo.api.Input
import com.facebook.appevents.AppEventsLogger
import com.facebook.shimmer.ShimmerFrameLayout
import com.minolio.ecommerce.BuildConfig
import com.minolio.ecommerce.R
import com.minolio.ecommerce.events.Event
import com.minolio.ecommerce.events.EventManager
import com.minolio.ecommerce.gemini.networking.common.GeminiLogger
import com.minolio.ecommerce.gemini.networking.common.LogCategory
import com.minolio.ecommerce.gemini.networking.common.NetworkingSiteProperties
import com.minolio.ecommerce.gemini.networking.common.getMessage
import com.minolio.ecommerce.gemini.networking.login.AuthenticationResponse
import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.registerForm.Validator
import com.minolio.ecommerce.gemini.networking.socialLoginProviders.SocialLoginProvidersResponse
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError
import com.minolio.ecommerce.gemini.networking.type.SocialLoginMissingInformation
import com.minolio.ecommerce.gravity.common.GravitySiteProperties
import com.minolio.ecommerce.gravity.dynamicForm.DefaultRegisterForm
import com.minolio.ecommerce.gravity.dynamicForm.FormField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldValidatorModel
import com.minolio.ecommerce.gravity.dynamicForm.FormModel
import com.minolio.ecommerce.gravity.forgotpassword.ForgotPasswordViewState
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.formItem.FormItemViewState
import com.minolio.ecommerce.gravity.formItem.confirmable.ConfirmableFormItem
import com.minolio.ecommerce.gravity.inputField.InputFieldViewState
import com.minolio.ecommerce.gravity.loginform.LoginView
import com.minolio.ecommerce.gravity.loginform.LoginViewState
import com.minolio.ecommerce.gravity.marketingconsent.MarketingConsent
import com.minolio.ecommerce.gravity.message.MessageViewType
import com.minolio.ecommerce.gravity.missinginformation.MissingInformationView
import com.minolio.ecommerce.gravity.missinginformation.MissingInformationViewType
import com.minolio.ecommerce.gravity.register.RegisterView
import com.minolio.ecommerce.gravity.register.TermsAndConditionsSpannableData
import com.minolio.ecommerce.gravity.socialButton.SocialButtonType
import com.minolio.ecommerce.gravity.socialContainer.SocialContainerListener
import com.minolio.ecommerce.gravity.socialContainer.SocialContainerViewState
import com.minolio.ecommerce.networking.HorizonAPI
import com.minolio.ecommerce.ui.common.getNetworkingSitePropertiesString
import com.minolio.ecommerce.ui.common.hide
import com.minolio.ecommerce.ui.common.hideKeyBoard
import com.minolio.ecommerce.ui.common.initialiseGeminiClientUserAndSessionIDs
import com.minolio.ecommerce.ui.common.opaqueKey
import com.minolio.ecommerce.ui.common.setUserAuthenticated
import com.minolio.ecommerce.ui.common.show
import com.minolio.ecommerce.ui.common.showWebViewModal

/**
 * NativeAuth screen in Horizon.
 * Holds AuthViews for Login, Register and Forgot password.
 */
class NativeAuthActivity : AppCompatActivity(R.layout.activity_native_auth) {
    private lateinit var toolbar: Toolbar
    internal lateinit var registerView: RegisterView
    internal lateinit var loginView: LoginView
    private lateinit var missingInfo: MissingInformationView
    internal lateinit var apolloAuthenticator: ApolloAuthenticator
    private lateinit var facebookAuthenticator: FacebookAuthenticator
    private lateinit var googleAuthenticator: GoogleAuthenticator
    internal lateinit var networkingSiteProperties: NetworkingSiteProperties
    /**
     * Values typed into the missing-information form, keyed by each field's view-model name.
     * Filled when Continue is pressed, read by submitMissingInfo, and cleared only when the
     * backend answers with yet another MissingInformation reply, so entries otherwise persist
     * between attempts.
     */
    private val missingInfoMap = HashMap<String, String>()
    /**
     * Registration method reported in the Facebook completion event; nothing in this class changes
     * it from "Email".
     */
    private var registrationType = "Email"
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout
    private lateinit var shimmerBackground: LinearLayout
    /**
     * Social login token from the latest MissingInformation reply, sent back with the completed
     * fields; a null token in the reply is stored as an empty string. Being lateinit, it throws if
     * submitMissingInfo reads it before a missing-information handler has set it.
     */
    private lateinit var socialAuthenticationsTokenString: String
    /**
     * Created in onCreate only when isCorrectFlavourForFacebookLogging is true;
     * sendSuccessfulStatsToFacebook runs behind the same check, so it never sees an unset logger.
     */
    private lateinit var logger: AppEventsLogger
    /**
     * Read from the launching intent; getReturnIntent reads the extra again from the intent rather
     * than from this field.
     */
    var returnUrl: String? = null
    /**
     * Set only in registerWithApollo, so the Facebook registration stat is sent only after an
     * email registration attempt has been made in this activity.
     */
    private var registerFlowSelected: Boolean = false

    /**
     * Views are bound before setSiteProperties and the setUp methods run, because both write into
     * the views' models. The authenticators are created before the two network requests, which
     * both go through apolloAuthenticator.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One build flavour paints the native header in its brand colour; every other flavour
        // keeps the layout's colour.
        if (BuildConfig.FLAVOR == "probikekit") {
            findViewById<LinearLayout>(R.id.native_header).setBackgroundColor(ContextCompat.getColor(this, R.color.brand))
        }

        // Keeps the soft keyboard closed when the screen opens, even though the login email field
        // is an input.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        returnUrl = intent.getStringExtra("RETURN_URL")

        toolbar = findViewById(R.id.toolbar)
        registerView = findViewById(R.id.register_view)
        loginView = findViewById(R.id.login_view)
        // Gives both login fields their labels from string resources, each paired with the flag
        // true.
        loginView.formItemEmail.viewModel.field = Pair(getString(R.string.form_fieldname_email), true)
        loginView.formItemPassword.viewModel.field = Pair(getString(R.string.form_fieldname_password), true)
        // The password field gets an empty rule set. The click handler below proceeds as soon as
        // both values are non-blank, so sign-in is gated only on presence.
        loginView.formItemPassword.viewModel.validationRules = emptySet()
        missingInfo = findViewById(R.id.missing_info)
        shimmerFrameLayout = findViewById(R.id.shimmer_loading)
        shimmerBackground = findViewById(R.id.shimmer_background)

        setSiteProperties()
        setUpLoginFunctionality()
        setUpRegisterFunctionality()
        setUpForgotPasswordFunctionality()
        setUpMissingInfoFunctionality()

        if (isCorrectFlavourForFacebookLogging()) {
            logger = AppEventsLogger.newLogger(this)
        }

        facebookAuthenticator = FacebookAuthenticator(this)
        apolloAuthenticator = ApolloAuthenticator(this)
        googleAuthenticator = GoogleAuthenticator(this)

        // Fetches the register form definition from the backend; the callback fills the register
        // view's dynamic form either from the reply or from a built-in default.
        apolloAuthenticator.getRegisterForm {
            when (it) {
                is RegisterFormResponse.Success -> {
                    val fields = arrayListOf<FormFieldModel>()
                    // Copies each server field into a FormFieldModel, keeping its confirmable and
                    // required flags and its options, and converting its validators through
                    // buildValidatorList. Field order in the reply becomes the order of the form.
                    it.fields.forEach { field ->
                        fields.add(
                            FormFieldModel(
                                field.name,
                                field.type,
                                field.validators.buildValidatorList(),
                                field.confirmable,
                                field.required,
                                field.options
                            )
                        )
                    }
                    registerView.dynamicForm.viewModel.form = FormModel(it.identifier, fields)
                }
                is RegisterFormResponse.Error -> {
                    // When the form cannot be fetched, registration still works with the bundled
                    // DefaultRegisterForm.
                    registerView.dynamicForm.viewModel.form = DefaultRegisterForm
                }
            }
        }

        // The shimmer overlay stays up until this request answers, on either the success or the
        // error path.
        getSocialLoginProvider()
    }

    /**
     * Maps each Validator to a FormFieldValidatorModel with the same name and argument, one for
     * one and in order; an empty list gives an empty list.
     */
    private fun List<Validator>.buildValidatorList(): List<FormFieldValidatorModel> {
        val validatorList = arrayListOf<FormFieldValidatorModel>()
        this.forEach { validator ->
            validatorList.add(
                    FormFieldValidatorModel(
                        validator.name,
                        validator.argument
                    )
            )
        }
        return validatorList
    }

    private fun setSiteProperties() {
        // True when there is no client, no cached properties or an empty cache: a null anywhere in
        // the safe-call chain makes the left side null, and null != false is true. Only a
        // non-empty cached map takes the else branch.
        if (HorizonAPI.getInstance(this).client?.let { NetworkingSiteProperties.getInstance(this, it) }?.remoteSiteProperties?.isEmpty() != false) {
            // Session and user IDs are set up before the properties request is sent.
            initialiseGeminiClientUserAndSessionIDs(applicationContext)

            HorizonAPI.getInstance(this).client?.let {
                // Messages read the resources until the fetched properties come.
                this.networkingSiteProperties = NetworkingSiteProperties.getInstance(this, it)
                // The handler gets both the client and this activity, so the fetched properties
                // can be applied to the screen when they arrive.
                it.getSiteProperties(SitePropertiesResponseHandler(it, this))
            }

        } else {
            // With a non-empty cache, the same map is pushed into the Gravity singleton, the
            // application-level networking singleton and the login and register view models, so
            // the views render remote strings at once without waiting for a request.
            HorizonAPI.getInstance(this).client?.let {
                this.networkingSiteProperties = NetworkingSiteProperties.getInstance(this, it)

                GravitySiteProperties.getInstance(applicationContext).remoteSiteProperties =
                    networkingSiteProperties.remoteSiteProperties

                NetworkingSiteProperties.getInstance(applicationContext, it).remoteSiteProperties =
                    networkingSiteProperties.remoteSiteProperties

                loginView.viewModel.remoteSiteProperties =
                    networkingSiteProperties.remoteSiteProperties
                registerView.viewModel.remoteSiteProperties =
                    networkingSiteProperties.remoteSiteProperties
            }
        }
    }

    private fun getSocialLoginProvider() {
        // Collects only the provider codes the app has a button type for, in reply order.
        val providerList = arrayListOf<SocialButtonType>()
        apolloAuthenticator.getSocialLoginProviders {
            when (it) {
                is SocialLoginProvidersResponse.Success -> {
                    // Codes that SocialButtonType.fromValue maps to null are dropped. For example,
                    // a reply with three codes, one of which is unrecognised, yields a list of two
                    // button types.
                    it.providers.forEach { provider ->
                        val type = SocialButtonType.fromValue(provider.code)
                        type?.let { providerList.add(type) }
                    }

                    // The same list feeds both views, each with its own click routing.
                    setLoginSocialProviders(providerList)
                    setRegisterSocialProviders(providerList)
                    // Stopping the shimmer and hiding its background is what first reveals the
                    // forms after onCreate.
                    shimmerFrameLayout.stopShimmer()
                    shimmerBackground.hide()
                }
                is SocialLoginProvidersResponse.Error -> {
                    shimmerFrameLayout.stopShimmer()
                    shimmerBackground.hide()
                    // On failure, the social buttons and their headings are hidden on both views,
                    // so only email sign-in and registration remain.
                    loginView.socialContainer.visibility = View.GONE
                    loginView.orSignInWithTitle.visibility = View.GONE
                    registerView.socialContainer.visibility = View.GONE
                    registerView.registerWithSocialLoginTitle.visibility = View.GONE
                }
            }
        }
    }

    /**
     * A null list leaves the container state untouched. The listener sends Facebook and Google
     * clicks to the login flows; any other button type does nothing.
     */
    private fun setLoginSocialProviders(providerList: List<SocialButtonType>?) {
        providerList?.let {
            loginView.socialContainer.viewModel.state =
                SocialContainerViewState(it, object : SocialContainerListener {
                    // The listener carries no state of its own, so it reports no special contents
                    // and writes nothing when parcelled.
                    override fun describeContents(): Int {
                        return 0
                    }

                    override fun writeToParcel(dest: Parcel?, flags: Int) {
                    }

                    override fun socialButtonClicked(type: SocialButtonType) {
                        if (type == SocialButtonType.Facebook) {
                            loginWithFacebook()
                        } else if (type == SocialButtonType.Google) {
                            loginWithGoogle()
                        }
                    }
                })
        }
    }

    /**
     * Same as setLoginSocialProviders, but clicks start the registration flows, which use
     * register_ event names and the register error handlers.
     */
    private fun setRegisterSocialProviders(providerList: List<SocialButtonType>?) {
        providerList?.let {
            registerView.socialContainer.viewModel.state =
                SocialContainerViewState(it, object : SocialContainerListener {
                    override fun describeContents(): Int {
                        return 0
                    }

                    override fun writeToParcel(dest: Parcel?, flags: Int) {
                    }

                    override fun socialButtonClicked(type: SocialButtonType) {
                        if (type == SocialButtonType.Facebook) {
                            registerWithFacebook()
                        } else if (type == SocialButtonType.Google) {
                            registerWithGoogle()
                        }
                    }
                })
        }
    }

    /**
     * Wires the sign-in and sign-up buttons of the login view.
     */
    private fun setUpLoginFunctionality() {
        loginView.btnSignIn.setOnClickListener {
            // Disabled to block double submits. It is re-enabled in the blank-input branch below
            // or by loginWithApollo's callback.
            it.isEnabled = false

            GeminiLogger.i("Sign In Pressed", null, LogCategory.USER_INTERACTION)

            // Both fields are validated so that they show their own error state; the results are
            // not used, and only the blank check below decides whether to send.
            loginView.formItemEmail.viewModel.validateField()
            loginView.formItemPassword.viewModel.validateField()

            val email = loginView.formItemEmail.viewModel.getInputValue()
            val password = loginView.formItemPassword.viewModel.getInputValue()

            if (email.isNotBlank() && password.isNotBlank()) {
                loginWithApollo(email, password)
            } else {
                it.isEnabled = true

                GeminiLogger.w("Login info not provided", null, LogCategory.USER_INTERACTION)
            }
        }
        // Switches to the register view; onBackPressed reverses this, since its first branch
        // checks whether the register view is visible.
        loginView.btnSignUp.setOnClickListener {
            GeminiLogger.i("Sign Up Pressed", mapOf(Pair("location", "loginView")), LogCategory.USER_INTERACTION)

            loginView.visibility = View.GONE
            registerView.visibility = View.VISIBLE
        }
    }

    /**
     * Brings the login view back (the social flows hide it), removes the shimmer, sends an
     * analytics event and shows the message. The event key is always getMessage of the error,
     * while the text shown is errorMessage, which the social flows set to a generic social-login
     * message.
     */
    private fun handleLoginError(error: AuthenticationError, eventName: String, errorMessage: String) {
        loginView.visibility = View.VISIBLE
        shimmerFrameLayout.stopShimmer()
        shimmerBackground.hide()
        val metaDataMap = mapOf(Pair(getMessage(error, networkingSiteProperties), "error"))
        val metaData = Event(eventName, metaDataMap)
        EventManager.sendEvent(this, metaData)
        loginView.messageError.viewModel.state = MessageViewType.Error(errorMessage)
    }

    /**
     * Register-side counterpart of handleLoginError, except that the passed errorMessage is used
     * both as the event key and as the text shown in the register view.
     */
    private fun handleRegisterError(error: AuthenticationError, eventName: String, errorMessage: String) {
        registerView.visibility = View.VISIBLE
        shimmerFrameLayout.stopShimmer()
        shimmerBackground.hide()
        val metaDataMap = mapOf(Pair(errorMessage, "error"))
        val metaData = Event(eventName, metaDataMap)
        EventManager.sendEvent(this, metaData)
        registerView.messageView.viewModel.state = MessageViewType.Error(errorMessage)
    }

    /**
     * Locks the social buttons, hides both forms behind the shimmer and starts the Facebook login.
     * The buttons are unlocked again on the Error and MissingInformation replies; on Success the
     * activity finishes, so they are not unlocked.
     */
    private fun registerWithFacebook() {
        val provider = "facebook"
        registerView.socialContainer.setAdapterClickable(false)

        GeminiLogger.i("Facebook Button Pressed", mapOf(Pair("location", "registerView")), LogCategory.USER_INTERACTION)

        registerView.visibility = View.GONE
        loginView.visibility = View.GONE
        shimmerFrameLayout.startShimmer()
        shimmerBackground.show()

        facebookAuthenticator.login { authResponse, account ->

            when (authResponse) {
                is AuthenticationResponse.Success -> {
                    // Event name becomes "register_success_facebook".
                    handleAuthenticationSuccess(authResponse.token, "register_success_$provider")
                }
                is AuthenticationResponse.Error -> {
                    // The user sees the generic social error string, not the specific error; the
                    // error itself is only used for handleRegisterError's event.
                    handleRegisterError(authResponse.error, "register_failed_$provider",
                            getNetworkingSitePropertiesString(
                                this,
                                "account.login.socialloginerror.unknown.message"
                            )
                    )
                    registerView.socialContainer.setAdapterClickable(true)
                }
                is AuthenticationResponse.MissingInformation -> {
                    // Hands the reply and the provider name to the missing-information flow, which
                    // decides between showing the extra form and showing an error.
                    handleRegisterMissingInformation(authResponse, account, provider,
                            getNetworkingSitePropertiesString(
                                this,
                                "account.login.socialloginerror.unknown.message"
                            )
                    )
                    registerView.socialContainer.setAdapterClickable(true)
                }
            }
        }
    }

    /**
     * Google counterpart of registerWithFacebook, with the same locking, shimmer and reply
     * handling; event names end in "_google".
     */
    private fun registerWithGoogle() {
        val provider = "google"
        registerView.socialContainer.setAdapterClickable(false)

        GeminiLogger.i("Google Button Pressed", mapOf(Pair("location", "registerView")), LogCategory.USER_INTERACTION)

        registerView.visibility = View.GONE
        loginView.visibility = View.GONE
        shimmerFrameLayout.startShimmer()
        shimmerBackground.show()

        googleAuthenticator.login { authResponse, account ->
            when (authResponse) {
                is AuthenticationResponse.Success -> {
                    handleAuthenticationSuccess(authResponse.token, "register_success_$provider")
                }
                is AuthenticationResponse.Error -> {
                    handleRegisterError(authResponse.error, "register_failed_$provider",
                            getNetworkingSitePropertiesString(
                                this,
                                "account.login.socialloginerror.unknown.message"
                            )
                    )
                    registerView.socialContainer.setAdapterClickable(true)
                }
                is AuthenticationResponse.MissingInformation -> {
                    handleRegisterMissingInformation(authResponse, account, provider,
                            getNetworkingSitePropertiesString(
                                this,
                                "account.login.socialloginerror.unknown.message"
                            )
                    )
                    registerView.socialContainer.setAdapterClickable(true)
                }
            }
        }
    }

    /**
     * Login counterpart of registerWithFacebook: same locking and shimmer, but failures go to the
     * login handlers and events use the "login_" prefix.
     */
    private fun loginWithFacebook() {
        val provider = "facebook"
        loginView.socialContainer.setAdapterClickable(false)

        GeminiLogger.i("Facebook Button Pressed", mapOf(Pair("location", "loginView")), LogCategory.USER_INTERACTION)

        registerView.visibility = View.GONE
        loginView.visibility = View.GONE
        shimmerFrameLayout.startShimmer()
        shimmerBackground.show()

        facebookAuthenticator.login { authResponse, account ->

            when (authResponse) {
                is AuthenticationResponse.Success -> {
                    handleAuthenticationSuccess(authResponse.token, "login_success_$provider")
                }
                is AuthenticationResponse.Error -> {
                    handleLoginError(authResponse.error, "login_failed_$provider",
                        getNetworkingSitePropertiesString(
                            this,
                            "account.login.socialloginerror.unknown.message"
                        )
                    )
                    loginView.socialContainer.setAdapterClickable(true)
                }
                is AuthenticationResponse.MissingInformation -> {
                    handleLoginMissingInformation(authResponse, account, provider,
                        getNetworkingSitePropertiesString(
                            this,
                            "account.login.socialloginerror.unknown.message"
                        )
                    )
                    loginView.socialContainer.setAdapterClickable(true)
                }
            }
        }
    }

    /**
     * Google login, mirroring loginWithFacebook step for step.
     */
    private fun loginWithGoogle() {
        val provider = "google"
        loginView.socialContainer.setAdapterClickable(false)

        GeminiLogger.i("Google Button Pressed", mapOf(Pair("location", "loginView")), LogCategory.USER_INTERACTION)

        registerView.visibility = View.GONE
        loginView.visibility = View.GONE
        shimmerFrameLayout.startShimmer()
        shimmerBackground.show()

        googleAuthenticator.login { authResponse, account ->
            when (authResponse) {
                is AuthenticationResponse.Success -> {
                    handleAuthenticationSuccess(authResponse.token, "login_success_$provider")
                }
                is AuthenticationResponse.Error -> {
                    handleLoginError(authResponse.error, "login_failed_$provider",
                            getNetworkingSitePropertiesString(
                                this,
                                "account.login.socialloginerror.unknown.message"
                            )
                    )
                    loginView.socialContainer.setAdapterClickable(true)
                }
                is AuthenticationResponse.MissingInformation -> {
                    handleLoginMissingInformation(authResponse, account, provider,
                            getNetworkingSitePropertiesString(
                                this,
                                "account.login.socialloginerror.unknown.message"
                            )
                    )
                    loginView.socialContainer.setAdapterClickable(true)
                }
            }
        }
    }

    /**
     * The result is set before finish so that the caller receives RESULT_OK with the return URL.
     * For example, an email login sends "login_success" and, with registerFlowSelected still
     * false, skips the Facebook stat; a successful email registration sends both.
     */
    private fun handleAuthenticationSuccess(token: String, eventName: String) {
        setResult(Activity.RESULT_OK, getReturnIntent())
        if (isCorrectFlavourForFacebookLogging() && registerFlowSelected) {
            sendSuccessfulStatsToFacebook()
        }
        // Persists the token so the rest of the app treats the user as signed in, before the
        // activity closes.
        setUserAuthenticated(resources, token, opaqueKey(resources))
        EventManager.sendEvent(this, Event(eventName, null))
        finish()
    }

    /**
     * The register view is shown and then hidden again, so the net result is that only the
     * missing-information form is visible, with login and register both gone. When the form
     * cannot be read, the register view comes back with the error.
     */
    private fun handleRegisterMissingInformation(
            authResponse: AuthenticationResponse.MissingInformation,
            account: GeminiAccount?,
            provider: String,
            error: String
    ) {
        registerView.visibility = View.VISIBLE
        loginView.visibility = View.GONE
        shimmerFrameLayout.stopShimmer()
        shimmerBackground.hide()

        missingInfo.visibility = View.VISIBLE
        registerView.visibility = View.GONE

        // Unlike the login variant, every field here is built with confirmable and required set to
        // false, whatever the server reply says.
        val fields = arrayListOf<FormFieldModel>()
        when (val response = authResponse.form) {
            is RegisterFormResponse.Success -> {
                response.fields.forEach { field ->
                    fields.add(
                        FormFieldModel(
                            field.name,
                            field.type,
                            field.validators.buildValidatorList(),
                            confirmable = false,
                            required = false,
                            options = field.options
                        )
                    )
                }
                val missingInfoForm = FormModel(response.identifier, fields)
                // Kept for submitMissingInfo, which must send this token back with the completed
                // fields.
                socialAuthenticationsTokenString = authResponse.socialLoginToken ?: ""
                missingInfo.viewModel.termsAndConditionsSpannablePair = buildTermsPair()
                missingInfo.viewModel.state =
                        MissingInformationViewType(missingInfoForm, null)

                val eventName = "register_missingInfo_$provider"
                val errorMetaData = authResponse.error

                // Analytics key is the resolved text of the error that triggered the
                // missing-information step.
                val metaDataMap = mapOf(Pair(getMessage(errorMetaData, networkingSiteProperties), "error"))
                val metaData = Event(eventName, metaDataMap)
                EventManager.sendEvent(this, metaData)
            }
            is RegisterFormResponse.Error -> {
                // No form could be read: the event prefers the backend's own errorMessage when it
                // is non-null, while the user sees getMessage of the error.
                val errorMetaData = authResponse.error
                val errorMessage = getMessage(errorMetaData, networkingSiteProperties)
                val eventName = "register_failed_$provider"
                val metaDataMap = mapOf(Pair(authResponse.errorMessage ?: errorMessage, "error"))
                val metaData = Event(eventName, metaDataMap)
                EventManager.sendEvent(this, metaData)

                // Leaves the missing-info form and returns to the register view so that the user
                // can retry.
                missingInfo.visibility = View.GONE
                registerView.visibility = View.VISIBLE
                registerView.messageView.viewModel.state = MessageViewType.Error(errorMessage)
            }
        }
    }

    /**
     * Login-side counterpart of handleRegisterMissingInformation with the same visibility steps,
     * so it also ends with only the missing-info form visible. Here the server's confirmable and
     * required flags are kept, and a form error sends the user to the register view, not back to
     * login.
     */
    private fun handleLoginMissingInformation(
            authResponse: AuthenticationResponse.MissingInformation,
            account: GeminiAccount?,
            provider: String,
            error: String
    ) {
        registerView.visibility = View.VISIBLE
        loginView.visibility = View.GONE
        shimmerFrameLayout.stopShimmer()
        shimmerBackground.hide()

        missingInfo.visibility = View.VISIBLE
        registerView.visibility = View.GONE

        when (val response = authResponse.form) {
            is RegisterFormResponse.Success -> {
                val fields = arrayListOf<FormFieldModel>()
                response.fields.forEach { field ->
                    fields.add(
                        FormFieldModel(
                            field.name,
                            field.type,
                            field.validators.buildValidatorList(),
                            field.confirmable,
                            field.required,
                            field.options
                        )
                    )
                }
                val missingInfoForm = FormModel(response.identifier, fields)
                socialAuthenticationsTokenString = authResponse.socialLoginToken ?: ""
                missingInfo.viewModel.state =
                    MissingInformationViewType(missingInfoForm, null)

                missingInfo.viewModel.termsAndConditionsSpannablePair = buildTermsPair()
                // Login-side event name for a reply that needs more information.
                val eventName = "failed_missingInfo_$provider"
                val errorMetaData = authResponse.error

                val metaDataMap = mapOf(Pair(getMessage(errorMetaData, networkingSiteProperties), "error"))
                val metaData = Event(eventName, metaDataMap)
                EventManager.sendEvent(this, metaData)
            }
            is RegisterFormResponse.Error -> {
                val errorMetaData = authResponse.error
                val errorMessage = getMessage(errorMetaData, networkingSiteProperties)
                // Login-side event name when the missing-information form itself could not be
                // read.
                val eventName = "failed_failed_$provider"
                val metaDataMap = mapOf(Pair(authResponse.errorMessage ?: errorMessage, "error"))
                val metaData = Event(eventName, metaDataMap)
                EventManager.sendEvent(this, metaData)

                missingInfo.visibility = View.GONE
                registerView.visibility = View.VISIBLE
                registerView.messageView.viewModel.state = MessageViewType.Error(errorMessage)
            }
        }
    }

    /**
     * Returns null when the caller passed no RETURN_URL, so the result carries no data; otherwise
     * a fresh intent that echoes the extra back, even if its value is null.
     */
    private fun getReturnIntent(): Intent? {
        var result: Intent? = null
        if (intent.hasExtra("RETURN_URL")) {
            result = Intent()
            result.putExtra("RETURN_URL", intent.extras?.getString("RETURN_URL"))
        }
        return result
    }

    /**
     * Wires the register button: it reads and validates every field of the dynamic form, then
     * registers or scrolls to the first problem.
     */
    private fun setUpRegisterFunctionality() {
        registerView.signUp.setOnClickListener {
            // Disabled until the validation fails below or registerWithApollo's callback
            // re-enables it.
            it.isEnabled = false

            GeminiLogger.i("Register Button Pressed", mapOf(Pair("location", "registerView")), LogCategory.USER_INTERACTION)

            var valid = true
            val fieldsAndValues = HashMap<String, String>()
            var scrollTo: Int? = null
            // Every FormField child adds its value, keyed by view-model name, and is validated.
            // Any failure blocks submission, and the first failure picks the scroll target.
            for (i in 0..registerView.dynamicForm.childCount) {
                val child = registerView.dynamicForm.getChildAt(i)
                if (child is FormField) {
                    fieldsAndValues[child.viewModel.name] = child.viewModel.getInputValue()

                    val validField = child.viewModel.validateField()

                    if (!validField) {
                        // Only the first invalid field decides where to scroll to
                        if (scrollTo == null) {
                            // A confirmable item holds two inner items. The first is checked
                            // again, and if it passes, the second must be the failing one, so
                            // focus goes to whichever actually failed.
                            if (child is ConfirmableFormItem) {
                                var invalidField = child.getChildAt(0) as FormItem
                                if (invalidField.viewModel.validateField()) {
                                    invalidField = child.getChildAt(1) as FormItem
                                }
                                invalidField.inputField.requestFocus()
                                scrollTo = getLocationOnScreen(invalidField).y - invalidField.height
                            }
                            // Required items always take focus. Optional items take focus only if
                            // they carry a non-blank label, so unlabelled ones are skipped and
                            // scrollTo stays unset.
                            if (child is FormItem) {
                                if (child.viewModel.isRequired) {
                                    child.inputField.requestFocus()
                                    scrollTo = getLocationOnScreen(child).y - child.height
                                } else {
                                    if (child.viewModel.field != null && child.viewModel.field?.first?.isNotBlank() == true) {
                                        child.inputField.requestFocus()
                                        scrollTo = getLocationOnScreen(child).y - child.height
                                    }
                                }
                            }
                            // The consent box is focused only if it fails its own check again.
                            if (child is MarketingConsent) {
                                if (!child.viewModel.validateField()) {
                                    child.requestFocus()
                                    scrollTo = getLocationOnScreen(child).y - child.height
                                }
                            }
                        }
                        valid = false
                    }
                }
            }
            // Missing keys become empty strings, so a form without, for example, phoneNumber still
            // sends a registration with an empty phone number.
            if (valid) {
                val email = fieldsAndValues["email"] ?: ""
                val password = fieldsAndValues["password"] ?: ""
                val fullName = fieldsAndValues["fullName"] ?: ""
                val marketingConsent = fieldsAndValues["marketingConsent"] ?: ""
                val phoneNumber = fieldsAndValues["phoneNumber"] ?: ""
                val referrerCode = fieldsAndValues["referrerCode"] ?: ""
                registerWithApollo(email, password, fullName, marketingConsent, phoneNumber, referrerCode)
            } else {
                it.isEnabled = true
                // No focus target was found, for instance when the only invalid child is an
                // unlabelled optional item, so the view scrolls to the bottom instead.
                if (scrollTo == null) {
                    registerView.fullScroll(View.FOCUS_DOWN)
                } else {
                    // A relative scroll by the target's screen y minus its height: an item at y =
                    // 1400 with height 150 scrolls the view down by 1250 pixels.
                    registerView.smoothScrollBy(0, scrollTo)
                }
            }
        }

        // The terms sentence with its two links is prepared at set-up, independent of the form
        // fetch.
        registerView.viewModel.spannablePair = buildTermsPair()
    }

    /**
     * Returns the view's top-left corner in screen coordinates, not in coordinates relative to its
     * parent.
     */
    private fun getLocationOnScreen(view: View): Point {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    private fun setUpForgotPasswordFunctionality() {
        // Reset clicks go to ForgotPasswordClickListener, which receives this activity.
        loginView.forgotPassword.btnResetPassword.setOnClickListener(
            ForgotPasswordClickListener(this)
        )
    }

    /**
     * Wires Continue on the missing-information form: it gathers every field into missingInfoMap
     * and submits only when all pass.
     */
    private fun setUpMissingInfoFunctionality() {
        missingInfo.btnContinue.setOnClickListener {
            it.isEnabled = false

            GeminiLogger.i("Continue Pressed", mapOf(Pair("location", "missingInfo")), LogCategory.USER_INTERACTION)

            var valid = true
            // Never changed below, so a failed check always returns the form to its top.
            var scrollTo = 0
            for (i in 0..missingInfo.dynamicForm.childCount) {
                val child = missingInfo.dynamicForm.getChildAt(i)
                // Null children are skipped; any other non-FormField child marks the form invalid.
                if (child != null) {
                    if (child is FormField) {
                        missingInfoMap[child.viewModel.name] = child.viewModel.getInputValue()
                        val validField = child.viewModel.validateField()
                        if (!validField) {
                            valid = false
                        }
                    } else {
                        valid = false
                    }
                }
            }
            if (valid) {
                submitMissingInfo()
            } else {
                missingInfo.scrollY = scrollTo
                it.isEnabled = true
            }
        }
    }

    /**
     * Sends the collected values with the stored social token. Keys absent from the map become
     * optional null inputs. The button is disabled during the request and re-enabled when any
     * reply arrives.
     */
    private fun submitMissingInfo() {
        missingInfo.btnContinue.isEnabled = false
        val missingParam =  SocialLoginMissingInformation(Input.optional(missingInfoMap["email"]), Input.optional(missingInfoMap["phoneNumber"]),
            Input.optional(missingInfoMap["fullName"]), Input.optional(missingInfoMap["referralCode"]), Input.optional(missingInfoMap["marketingConsent"]))

        apolloAuthenticator.submitMissingInformation(socialAuthenticationsTokenString, missingParam) {
            missingInfo.btnContinue.isEnabled = true
            when (it) {
                is AuthenticationResponse.Success -> {
                    // Completion through the missing-info form is reported as a plain
                    // "login_success", without a provider suffix.
                    handleAuthenticationSuccess(it.token, "login_success")
                }
                is AuthenticationResponse.Error -> {
                    // On failure the user is returned to the login view with the resolved error
                    // message.
                    missingInfo.visibility = View.GONE
                    loginView.visibility = View.VISIBLE
                    loginView.messageError.viewModel.state = MessageViewType.Error(getMessage(it.error, networkingSiteProperties))
                }
                is AuthenticationResponse.MissingInformation -> {
                    // The backend asked again: old values are dropped so that the new form starts
                    // empty, and the new token replaces the old one.
                    missingInfoMap.clear()
                    when (val response = it.form) {
                        is RegisterFormResponse.Success -> {
                            missingInfo.visibility = View.VISIBLE
                            loginView.visibility = View.GONE
                            registerView.visibility = View.GONE
                            val fields = arrayListOf<FormFieldModel>()
                            response.fields.forEach { field ->
                                fields.add(
                                    FormFieldModel(
                                        field.name,
                                        field.type,
                                        field.validators.buildValidatorList(),
                                        field.confirmable,
                                        field.required,
                                        field.options
                                    )
                                )
                            }
                            val missingInfoForm = FormModel(response.identifier, fields)
                            socialAuthenticationsTokenString = it.socialLoginToken ?: ""
                            missingInfo.viewModel.state = MissingInformationViewType(missingInfoForm, null)
                            missingInfo.viewModel.termsAndConditionsSpannablePair = buildTermsPair()
                        }
                        is RegisterFormResponse.Error -> {
                            // Here the backend's form message is both the event key and the text
                            // shown in the register view.
                            val metaDataMap = mapOf(Pair(response.message, "error"))
                            val metaData = Event("failed_failed", metaDataMap)
                            EventManager.sendEvent(this, metaData)
                            missingInfo.visibility = View.GONE
                            registerView.visibility = View.VISIBLE
                            registerView.messageView.viewModel.state = MessageViewType.Error(response.message)
                        }
                    }
                }
            }
        }
    }

    private fun buildTermsPair(): Pair<String, List<TermsAndConditionsSpannableData>> {
        val text1 = GravitySiteProperties.getInstance(applicationContext).getString("account.newAccount.createAccountForm.termsAndConditions.text.pt1")
        val text2 = GravitySiteProperties.getInstance(applicationContext).getString("account.newAccount.createAccountForm.termsAndConditions.text.pt2")
        val text3 = GravitySiteProperties.getInstance(applicationContext).getString("account.newAccount.createAccountForm.termsAndConditions.text.pt3")
        val text4 = GravitySiteProperties.getInstance(applicationContext).getString("account.newAccount.createAccountForm.termsAndConditions.text.pt4")
        val spannableList =
            listOf(TermsAndConditionsSpannableData("https://" + getString(R.string.base_url) + getString(R.string.terms_url), text2) {
                GeminiLogger.i("Terms And Conditions Pressed", null, LogCategory.USER_INTERACTION)
                // Logs the tap and opens the link in a web modal titled with the capitalised link
                // text; the lambda then returns the link it was given.
                startWebViewActivity(it, text2.capitalize())
                it
            }, TermsAndConditionsSpannableData("https://" + getString(R.string.base_url) + getString(R.string.privacy_policy_url), text4) {
                GeminiLogger.i("Privacy Policy Pressed", null, LogCategory.USER_INTERACTION)
                startWebViewActivity(it, text4.capitalize())
                it
            })
        return Pair("$text1 $text2 $text3 $text4", spannableList)
    }

    private fun startWebViewActivity(link: String, title: String) {
        showWebViewModal(this, link, title, true)
    }

    /**
     * Sends the email login. The sign-in button comes back on any reply, before the result is
     * handled; an error shows getMessage of the error both in the event and on screen.
     */
    private fun loginWithApollo(email: String, password: String) {
        loginView.btnSignIn.isEnabled = false

        apolloAuthenticator.login(email, password, this) {
            loginView.btnSignIn.isEnabled = true
            when (it) {
                is AuthenticationResponse.Success -> {
                    handleAuthenticationSuccess(it.token, "login_success")
                }
                is AuthenticationResponse.Error -> {
                    handleLoginError(it.error, "login_failed",
                        getMessage(it.error, networkingSiteProperties)
                    )
                }
            }
        }
    }

    /**
     * Marks the registration flow so that a success also sends the Facebook registration stat,
     * then submits the form values. The register button is re-enabled after any reply.
     */
    private fun registerWithApollo(email: String, password: String, fullName: String, marketingConsent: String, phoneNumber: String, referrerCode: String) {
        registerView.signUp.isEnabled = false
        registerFlowSelected = true

        apolloAuthenticator.register(email, password, fullName, marketingConsent, phoneNumber, referrerCode, this) {
            when (it) {
                is AuthenticationResponse.Success -> {
                    handleAuthenticationSuccess(it.token, "registration_success")
                }
                is AuthenticationResponse.Error -> {
                    // Any earlier banner is cleared before per-field errors are shown.
                    registerView.messageView.viewModel.state = MessageViewType.Hidden
                    // INVALID_DATA is shown on the field itself. The error description must name a
                    // field, and it is compared with each labelled FormItem's view-model name; for
                    // any other error a banner is shown at the top.
                    if (it.error == AuthenticationError.INVALID_DATA) {
                        for (i in 0..registerView.dynamicForm.childCount) {
                            val child = registerView.dynamicForm.getChildAt(i)
                            if (child is FormField) {
                                if (child is FormItem) {
                                    if (child.viewModel.field != null && child.viewModel.field?.first?.isNotBlank() == true) {
                                        if (child.viewModel.name.compareTo(it.description!!) == 0) {
                                            // The escaped dollar keeps "${path}" literal so that
                                            // the site property can replace it; a field labelled
                                            // "Phone number " is named as "Phone number" in the
                                            // message.
                                            val formError = networkingSiteProperties.getString(
                                                "general.form.input.validation.pattern",
                                                linkedMapOf(Pair("\${path}", child.viewModel.field!!.first.trim()))
                                            )

                                            child.viewModel.state = FormItemViewState.Error(formError)
                                            // The item, its validity flag and its input field all
                                            // get the error, and the view scrolls up to the field
                                            // using the same offset rule as the register button.
                                            child.viewModel.setValid(false)
                                            child.inputField.requestFocus()
                                            child.inputField.viewModel.state = InputFieldViewState.Error(formError)
                                            registerView.smoothScrollBy(0, getLocationOnScreen(child).y - child.height)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        handleRegisterError(it.error, "registration_failed",
                            getMessage(it.error, networkingSiteProperties))
                        // Scrolls to the top so the error banner is in view.
                        registerView.smoothScrollTo(0, 0)
                    }
                }
            }
            registerView.signUp.isEnabled = true
        }
    }

    /**
     * The toolbar home button hides the keyboard, sets a cancelled result and then goes through
     * onBackPressed. That call may only switch sub-views, and a later success still replaces the
     * result with RESULT_OK.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            hideKeyBoard()
            setResult(Activity.RESULT_CANCELED, getReturnIntent())
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reports a completed registration to the Facebook events logger, using the method held in
     * registrationType.
     */
    private fun sendSuccessfulStatsToFacebook() {
        val params = Bundle()
        params.putString("fb_registration_method", registrationType)
        logger.logEvent("fb_mobile_complete_registration", params)
    }

    /**
     * Steps back one level at a time, in this order: register view to login, forgot-password to
     * login, the reset-sent confirmation to email entry. Only when none applies does it close the
     * activity with a cancelled result.
     */
    override fun onBackPressed() {
        when {
            registerView.visibility == View.VISIBLE -> {
                registerView.visibility = View.GONE
                loginView.visibility = View.VISIBLE
                loginView.btnSignUp.isEnabled = true

                GeminiLogger.i("Register Cancelled", null, LogCategory.NAVIGATION)
            }
            loginView.viewModel.state is LoginViewState.ForgotPassword -> {
                loginView.viewModel.state = LoginViewState.Login

                GeminiLogger.i("Forgot Password Cancelled", null, LogCategory.NAVIGATION)
            }
            loginView.forgotPassword.viewModel.state is ForgotPasswordViewState.ResetDetailsSent -> {
                loginView.forgotPassword.viewModel.state = ForgotPasswordViewState.InputEmailState

                GeminiLogger.i("Forgot Password Confirmation Cancelled", null, LogCategory.NAVIGATION)
            }
            else -> {

                setResult(Activity.RESULT_CANCELED, getReturnIntent())
                super.onBackPressed()
            }
        }
    }

    /**
     * Every result is passed to both social authenticators after the superclass has handled it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        facebookAuthenticator.onActivityResult(requestCode, resultCode, data)
        googleAuthenticator.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Always true, so the Facebook logger is always created and the registration stat depends only
     * on registerFlowSelected.
     */
    private fun isCorrectFlavourForFacebookLogging(): Boolean {
        return true
    }

    companion object {
        const val REQUEST_AUTH = 2002
    }
}
