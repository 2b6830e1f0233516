package com.minolio.ecommerce.gemini.networking.registerForm

import com.minolio.ecommerce.gemini.networking.type.ValidatorName

/**
 * One rule of a form field, as the shop API sends it.
 */
data class Validator(val name: ValidatorName, val argument: String?)
