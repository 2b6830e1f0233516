package com.minolio.ecommerce.gemini.networking.registerForm

import com.minolio.ecommerce.gemini.networking.type.FormFieldType

/**
 * A form of the shop API (account creation, or the information a social login still needs).
 */
sealed class RegisterFormResponse {
    data class Success(val identifier: String, val fields: List<Field>) : RegisterFormResponse()

    data class Error(val message: String) : RegisterFormResponse()

    /**
     * [options] maps each answer's key to the text shown for it, in the server's order.
     */
    data class Field(
        val name: String,
        val type: FormFieldType?,
        val validators: List<Validator>,
        val confirmable: Boolean,
        val required: Boolean,
        val options: Map<String, String>
    )
}
