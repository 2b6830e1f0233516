/*
 * Handles a tap on the reset-password button: it logs the tap, disables the tapped view and
 * validates the email field, and only then asks the authenticator to send reset details for the
 * entered email. The response then either moves the forgot-password screen to its sent state or
 * puts an error on the email field.
 */
package com.minolio.ecommerce.ui.auth

import android.view.View
import com.minolio.ecommerce.gemini.networking.common.GeminiLogger
import com.minolio.ecommerce.gemini.networking.common.LogCategory
import com.minolio.ecommerce.gemini.networking.forgotPassword.ForgotPasswordResponse
import com.minolio.ecommerce.gravity.forgotpassword.ForgotPasswordViewState
import com.minolio.ecommerce.gravity.formItem.FormItemViewState

class ForgotPasswordClickListener(private val activity: NativeAuthActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        GeminiLogger.i(
            "Reset Password Pressed",
            mapOf("location" to "forgotPassword"), LogCategory.USER_INTERACTION
        )

        // The view is disabled before anything else so repeated taps cannot start a second
        // request; both the validation-failure return and the response callback enable it again.
        view.isEnabled = false

        if (!activity.loginView.forgotPassword.formItemEmail.viewModel.validateField()) {
            view.isEnabled = true
            return
        }

        val email = activity.loginView.forgotPassword.formItemEmail.viewModel.inputValue

        // On success the screen switches to ResetDetailsSent with the email read again from the
        // field. On error the field shows the returned error and is marked invalid, and the reset
        // button is enabled.
        activity.apolloAuthenticator.forgotPassword(email, activity) { response ->
            view.isEnabled = true

            when (response) {
                is ForgotPasswordResponse.Success -> {
                    activity.loginView.forgotPassword.viewModel.state =
                        ForgotPasswordViewState.ResetDetailsSent(activity.loginView.forgotPassword.formItemEmail.viewModel.inputValue)
                }
                is ForgotPasswordResponse.Error -> {
                    activity.loginView.forgotPassword.formItemEmail.viewModel.state =
                        FormItemViewState.Error(response.error)
                    activity.loginView.forgotPassword.formItemEmail.viewModel.valid = false
                    activity.loginView.forgotPassword.btnResetPassword.isEnabled = true
                }
            }
        }
    }
}
