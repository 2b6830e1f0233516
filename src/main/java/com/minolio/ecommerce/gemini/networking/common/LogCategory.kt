package com.minolio.ecommerce.gemini.networking.common

/**
 * What a [GeminiLogger] line is about.
 */
enum class LogCategory {
    NETWORK,
    USER_INTERACTION,
    NAVIGATION
}
