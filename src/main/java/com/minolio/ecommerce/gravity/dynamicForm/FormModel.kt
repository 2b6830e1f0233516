package com.minolio.ecommerce.gravity.dynamicForm

import android.util.Patterns
import com.minolio.ecommerce.gemini.networking.type.FormFieldType
import com.minolio.ecommerce.gemini.networking.type.ValidatorName

/**
 * A form to fill in: the shop API's [identifier] of it and its fields in order.
 */
data class FormModel(val identifier: String, val fields: List<FormFieldModel>)

/**
 * One field: the [name] its value is sent under, its kind of input, its rules, whether it is asked twice
 * ([confirmable]) and must be filled in ([required]), and the answers it offers ([options]: key to shown text).
 */
data class FormFieldModel(
    val name: String,
    val type: FormFieldType?,
    val validators: List<FormFieldValidatorModel>,
    val confirmable: Boolean,
    val required: Boolean,
    val options: Map<String, String>
)

/**
 * One rule of a field: [name] says which check, [argument] its length or pattern.
 */
data class FormFieldValidatorModel(val name: ValidatorName, val argument: String?) {

    /** Whether [value] keeps this rule; a rule of an unknown kind always holds. */
    fun accepts(value: String): Boolean = when (name) {
        ValidatorName.MIN_LENGTH -> value.length >= argument!!.toInt()
        ValidatorName.MAX_LENGTH -> value.length <= argument!!.toInt()
        ValidatorName.REGEX -> Regex(argument!!).matches(value)
        ValidatorName.EMAIL -> Patterns.EMAIL_ADDRESS.matcher(value).matches()
        ValidatorName.UNKNOWN__ -> true
    }

    /** The kind of message (see [formError]) of a value that breaks this rule. */
    val messageKind: String
        get() = when (name) {
            ValidatorName.MIN_LENGTH -> "min"
            ValidatorName.MAX_LENGTH -> "max"
            ValidatorName.EMAIL -> "email"
            ValidatorName.REGEX, ValidatorName.UNKNOWN__ -> "pattern"
        }
}
