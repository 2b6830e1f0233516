package com.minolio.ecommerce.ui.common

/**
 * Result of a call to an outside API: a [Success] value of type [A] or an [Error] of type [B].
 */
sealed class ExternalAPIResult<out A, out B> {
    data class Success<out A>(val value: A) : ExternalAPIResult<A, Nothing>()
    data class Error<out B>(val error: B) : ExternalAPIResult<Nothing, B>()
}
