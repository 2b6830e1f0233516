package com.minolio.ecommerce.gemini.networking.type

/**
 * The kinds of field a form of the shop API can hold, in Apollo's generated enum form.
 */
enum class FormFieldType(
  val rawValue: String
) {
  TEXT("TEXT"),

  EMAIL("EMAIL"),

  PASSWORD("PASSWORD"),

  TELEPHONE("TELEPHONE"),

  MARKETING_CONSENT("MARKETING_CONSENT"),

  /**
   * Auto generated constant for unknown enum values
   */
  UNKNOWN__("UNKNOWN__");

  companion object {
    fun safeValueOf(rawValue: String): FormFieldType = values().find { it.rawValue == rawValue } ?: UNKNOWN__
  }
}
