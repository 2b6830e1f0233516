/*
 * The sign-in screen shows either the login form or the forgot-password view, chosen by the view
 * model's state. The view model extends RemoteSiteProperties, so both a new state and newly set
 * remote properties re-render. Each text is taken from the remote properties first, then from the
 * site's texts. The layout is inflated before the findViewById initializers, and the later init
 * block binds the e-mail and password fields.
 */
package com.minolio.ecommerce.gravity.loginform

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gemini.networking.type.FormFieldType
import com.minolio.ecommerce.gravity.common.RemoteSiteProperties
import com.minolio.ecommerce.gravity.common.siteText
import com.minolio.ecommerce.gravity.dynamicForm.EmailField
import com.minolio.ecommerce.gravity.dynamicForm.FormFieldModel
import com.minolio.ecommerce.gravity.forgotpassword.ForgotPasswordView
import com.minolio.ecommerce.gravity.formItem.FormItem
import com.minolio.ecommerce.gravity.message.MessageView
import com.minolio.ecommerce.gravity.socialContainer.SocialContainer

/**
 * The sign-in form (an error message, e-mail and password, the forgot-password link, sign-in, social sign-in under its
 * title, sign-up) or, in the [LoginViewState.ForgotPassword] state, the forgot-password view. Its texts are the view
 * model's remote site properties, else the site's.
 */
class LoginView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Must come before the property initializers below, which run in declaration order and look up
     * children of this layout.
     */
    init {
        orientation = VERTICAL
        inflate(context, R.layout.gravity_login_view, this)
    }

    val messageError: MessageView = findViewById(R.id.gravity_login_message)
    private val loginForm: View = findViewById(R.id.gravity_login_form)
    val formItemEmail: FormItem = findViewById(R.id.gravity_login_email)
    val formItemPassword: FormItem = findViewById(R.id.gravity_login_password)
    private val forgotPasswordLink: TextView = findViewById(R.id.gravity_login_forgot_password_link)
    val btnSignIn: Button = findViewById(R.id.gravity_login_sign_in)
    val orSignInWithTitle: TextView = findViewById(R.id.gravity_login_social_title)
    val socialContainer: SocialContainer = findViewById(R.id.gravity_login_social)
    val btnSignUp: Button = findViewById(R.id.gravity_login_sign_up)
    val forgotPassword: ForgotPasswordView = findViewById(R.id.gravity_login_forgot_password)
    val viewModel = ViewModel()

    /**
     * Placed after viewModel is created because the click listener and render both read it. The
     * state setter does not run for the initial Login value, so render is called here explicitly.
     */
    init {
        formItemEmail.bind(EmailField, context.siteText("form.fieldname.email"))
        // The password field has no rules, so sign-in validation only rejects a blank value.
        formItemPassword.bind(
            FormFieldModel("password", FormFieldType.PASSWORD, emptyList(), confirmable = false, required = true, options = emptyMap()),
            context.siteText("form.fieldname.password")
        )
        // Setting the state runs render, which hides the login form and shows the forgot-password
        // view.
        forgotPasswordLink.setOnClickListener { viewModel.state = LoginViewState.ForgotPassword }
        render()
    }

    /**
     * setRemoteSiteProperties calls onRemoteSitePropertiesChanged, so the texts update as soon as
     * the properties are assigned.
     */
    inner class ViewModel : RemoteSiteProperties() {
        var state: LoginViewState = LoginViewState.Login
            set(value) {
                field = value
                render()
            }

        override fun onRemoteSitePropertiesChanged() = render()
    }

    private fun render() {
        // Looks the key up in this view model's remote properties, then falls back to the site's
        // text for it.
        forgotPasswordLink.text = viewModel.siteText(context, "account.login.forgottenpassword.link")
        btnSignIn.text = viewModel.siteText(context, "account.login.signin.button")
        orSignInWithTitle.text = viewModel.siteText(context, "account.login.sociallogin.title")
        btnSignUp.text = viewModel.siteText(context, "account.login.signup.button")
        // Exactly one of the two areas is visible in each state.
        loginForm.visibility = if (viewModel.state is LoginViewState.Login) VISIBLE else GONE
        forgotPassword.visibility = if (viewModel.state is LoginViewState.ForgotPassword) VISIBLE else GONE
    }
}

sealed class LoginViewState {
    object Login : LoginViewState()

    object ForgotPassword : LoginViewState()
}
