package com.minolio.ecommerce.gemini.networking.forgotPassword

/**
 * The outcome of a password reset request.
 */
sealed class ForgotPasswordResponse {
    /**
     * The reset details were sent to the e-mail address.
     */
    object Success : ForgotPasswordResponse()

    /**
     * [error] is the message to show beside the e-mail field.
     */
    data class Error(val error: String) : ForgotPasswordResponse()
}
