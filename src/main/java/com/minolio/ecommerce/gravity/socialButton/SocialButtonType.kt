package com.minolio.ecommerce.gravity.socialButton

import androidx.annotation.StringRes
import com.minolio.ecommerce.R

/**
 * The social sign-in providers the app offers: the shop API's [code] of each and its button's [title].
 */
enum class SocialButtonType(val code: String, @StringRes val title: Int) {
    Facebook("facebook", R.string.gravity_social_facebook),
    Google("google", R.string.gravity_social_google);

    companion object {
        /** The provider of the shop API's [code] (case ignored), or null for one the app does not offer. */
        fun fromValue(code: String): SocialButtonType? = values().find { it.code.equals(code, ignoreCase = true) }
    }
}
