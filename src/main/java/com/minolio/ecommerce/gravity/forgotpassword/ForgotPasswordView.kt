/*
 * Shows either the forgot-password input (instructions, e-mail field and reset button) or the
 * confirmation that the reset details were sent, chosen by the view model's state. Each assignment
 * to that state re-renders the view. The layout is inflated in the first init block so that the
 * findViewById initializers below it find their children. The second init block binds the e-mail
 * field and draws the first render. Every render reads its texts again from the site properties.
 */
package com.minolio.ecommerce.gravity.forgotpassword

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.minolio.ecommerce.R
import com.minolio.ecommerce.gravity.common.siteText
import com.minolio.ecommerce.gravity.dynamicForm.EmailField
import com.minolio.ecommerce.gravity.formItem.FormItem

/**
 * The forgot-password form (its text, the e-mail field and the reset button) or, once the reset details are sent,
 * the message saying so.
 */
class ForgotPasswordView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * This block must stay above the view properties: Kotlin runs initializers in declaration
     * order, so findViewById needs the inflated layout to be in place already.
     */
    init {
        orientation = VERTICAL
        inflate(context, R.layout.gravity_forgot_password_view, this)
    }

    private val instructions: TextView = findViewById(R.id.gravity_forgot_password_text)
    val formItemEmail: FormItem = findViewById(R.id.gravity_forgot_password_email)
    val btnResetPassword: Button = findViewById(R.id.gravity_forgot_password_reset)
    private val sentMessage: TextView = findViewById(R.id.gravity_forgot_password_sent)
    val viewModel = ViewModel()

    /**
     * This runs after viewModel exists, because render reads its state. The state setter does not
     * run for the initial value, so this call draws the first screen.
     */
    init {
        formItemEmail.bind(EmailField, context.siteText("form.fieldname.email"))
        render()
    }

    inner class ViewModel {
        var state: ForgotPasswordViewState = ForgotPasswordViewState.InputEmailState
            set(value) {
                field = value
                render()
            }
    }

    private fun render() {
        val sent = viewModel.state as? ForgotPasswordViewState.ResetDetailsSent
        instructions.text = context.siteText("account.login.forgottenpassword.text")
        btnResetPassword.text = context.siteText("account.login.forgottenpassword.button")
        // In the input state the message text is set to null.
        sentMessage.text = sent?.let { context.siteText("account.login.forgottenpassword.sent.text").replace("\${email}", it.email) }
        listOf(instructions, formItemEmail, btnResetPassword).forEach { it.visibility = if (sent == null) VISIBLE else GONE }
        sentMessage.visibility = if (sent == null) GONE else VISIBLE
    }
}

sealed class ForgotPasswordViewState {
    object InputEmailState : ForgotPasswordViewState()

    /** The reset details were sent to [email]. */
    data class ResetDetailsSent(val email: String) : ForgotPasswordViewState()
}
