/*
 * Holds the email and full name gathered from a social sign-in.
 */
package com.minolio.ecommerce.ui.auth

data class GeminiAccount(val email: String? = null, val fullName: String? = null)
