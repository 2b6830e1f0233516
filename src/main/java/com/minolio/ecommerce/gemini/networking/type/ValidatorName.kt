package com.minolio.ecommerce.gemini.networking.type

/**
 * The rules a form field's value is checked against; each takes the validator's argument (a
 * length or a pattern) where it needs one.
 */
enum class ValidatorName(
  val rawValue: String
) {
  MIN_LENGTH("MIN_LENGTH"),

  MAX_LENGTH("MAX_LENGTH"),

  REGEX("REGEX"),

  EMAIL("EMAIL"),

  /**
   * Auto generated constant for unknown enum values
   */
  UNKNOWN__("UNKNOWN__");

  companion object {
    fun safeValueOf(rawValue: String): ValidatorName = values().find { it.rawValue == rawValue } ?: UNKNOWN__
  }
}
