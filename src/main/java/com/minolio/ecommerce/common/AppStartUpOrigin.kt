package com.minolio.ecommerce.common

/**
 * Enum to track where the app start has been initiated from.
 */

enum class AppStartUpOrigin {
    ONE_SIGNAL_PUSH,
    LIVEPERSON_PUSH,
    DEEPLINK
}
