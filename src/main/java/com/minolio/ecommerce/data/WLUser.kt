/*
 * Immutable value holding a user's email, password and token together.
 */
package com.minolio.ecommerce.data

data class WLUser(
    val email: String,
    val password: String,
    val token: String
)
