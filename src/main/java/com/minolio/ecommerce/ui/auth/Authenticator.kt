/*
 * Maps each sign-in provider to the request code that identifies its activity result.
 */
package com.minolio.ecommerce.ui.auth

enum class Authenticator(val requestCode: Int) {
    Facebook(64206),
    Google(3004),
    Apollo(3005),
}
