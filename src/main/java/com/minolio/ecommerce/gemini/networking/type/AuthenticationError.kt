package com.minolio.ecommerce.gemini.networking.type

/**
 * Why the shop API refused a sign-in or an account creation, in Apollo's generated enum form.
 */
enum class AuthenticationError(
  val rawValue: String
) {
  /**
   * The e-mail address and password do not match an account.
   */
  FAILED_LOGIN("FAILED_LOGIN"),

  /**
   * The details sent are not enough or not valid; the response's message names what is wrong.
   */
  INVALID_DATA("INVALID_DATA"),

  /**
   * An account with this e-mail address already exists.
   */
  EMAIL_IN_USE("EMAIL_IN_USE"),

  /**
   * Auto generated constant for unknown enum values
   */
  UNKNOWN__("UNKNOWN__");

  companion object {
    fun safeValueOf(rawValue: String): AuthenticationError = values().find { it.rawValue == rawValue } ?: UNKNOWN__
  }
}
