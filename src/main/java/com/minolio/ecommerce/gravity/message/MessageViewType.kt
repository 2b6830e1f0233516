package com.minolio.ecommerce.gravity.message

/**
 * What a message view shows: an error message, or nothing.
 */
sealed class MessageViewType {
    data class Error(val message: String) : MessageViewType()

    object Hidden : MessageViewType()
}
