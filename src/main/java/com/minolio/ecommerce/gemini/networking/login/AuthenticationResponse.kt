package com.minolio.ecommerce.gemini.networking.login

import com.minolio.ecommerce.gemini.networking.registerForm.RegisterFormResponse
import com.minolio.ecommerce.gemini.networking.type.AuthenticationError

/**
 * The outcome of a sign-in, an account creation or a social login. Not sealed: the sign-in screen
 * handles only Success and Error where a MissingInformation cannot come, in `when` statements.
 */
abstract class AuthenticationResponse {
    /**
     * Signed in; [token] is the session token the site's cookie takes.
     */
    data class Success(val token: String) : AuthenticationResponse()

    /**
     * Refused with [type]; [message] tells more where there is more to tell (for INVALID_DATA the
     * name of the field in question).
     */
    class Error(type: AuthenticationError, message: String? = null) : AuthenticationResponse() {
        val error: AuthenticationError = type
        val description: String? = message
    }

    /**
     * A social login that needs more details: [form] asks for them, and they are sent back with
     * [socialLoginToken].
     */
    data class MissingInformation(
        val form: RegisterFormResponse,
        val socialLoginToken: String?,
        val error: AuthenticationError,
        val errorMessage: String?
    ) : AuthenticationResponse()
}
