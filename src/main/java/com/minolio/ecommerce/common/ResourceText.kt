package com.minolio.ecommerce.common

import android.content.Context

/**
 * The app's string resource named after [key] with each "." as "_", else the key itself: the
 * local fallback of the site's texts.
 */
fun Context.stringNamedAfter(key: String): String {
    val id = resources.getIdentifier(key.replace('.', '_'), "string", packageName)
    return if (id != 0) getString(id) else key
}
