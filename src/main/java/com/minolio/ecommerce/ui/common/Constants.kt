/*
 * Groups string constants: two keys, rate-limit bucket names, and relative paths of JavaScript
 * files.
 */
package com.minolio.ecommerce.ui.common

class Constants {
    companion object {
        const val URL_TO_REQUEST = "URL_TO_REQUEST"
        const val RETURN_URL = "RETURN_URL"
    }

    /**
     * The MARKETING_PREFERENCES constant has a value that differs from its constant name, so any
     * matching must use the value string rather than the name.
     */
    class RateLimitBuckets {
        companion object {
            const val LOGIN = "LOGIN"
            const val RESET_PASSWORD = "RESET_PASSWORD"
            const val FORGOT_PASSWORD = "FORGOT_PASSWORD"
            const val REGISTER = "REGISTER"
            const val MARKETING_PREFERENCES = "ACCOUNT_CREATION_MARKETING_PREFERENCES"
        }
    }

    /**
     * Each value is a path under js/ to a .js file, kept apart from the key and bucket groups.
     */
    class JS {
        companion object {
            // Javascript
            const val REMOVE_HEADER_FILE = "js/removeHeader.js"
            const val REMOVE_FROM_HEADER = "js/removeFromHeader.js"
            const val REMOVE_MENU_ITEM_FILE = "js/removeMenuItem.js"
            const val REMOVE_RESPONSIVE_MENU_FILE = "js/removeResponsiveSubMenu.js"
            const val REMOVE_FOOTER_FILE = "js/removeFooter.js"
            const val REMOVE_LIVECHAT_FILE = "js/removeLiveChat.js"
            const val REMOVE_ACCOUNT_LOGOUT_BUTTON = "js/removeAccountLogoutButton.js"
        }
    }
}
