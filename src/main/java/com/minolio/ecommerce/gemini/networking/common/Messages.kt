package com.minolio.ecommerce.gemini.networking.common

import com.minolio.ecommerce.gemini.networking.type.AuthenticationError

/**
 * The message shown for [error]: the site property of its message key (see
 * [NetworkingSiteProperties] for the fallbacks).
 */
fun getMessage(error: AuthenticationError, properties: NetworkingSiteProperties): String =
    properties.getString(
        when (error) {
            AuthenticationError.FAILED_LOGIN -> "account.login.error.failed_login"
            AuthenticationError.INVALID_DATA -> "account.login.error.invalid_data"
            AuthenticationError.EMAIL_IN_USE -> "errors.account.emailinuse"
            AuthenticationError.UNKNOWN__ -> "errors.general.unknown"
        }
    )
