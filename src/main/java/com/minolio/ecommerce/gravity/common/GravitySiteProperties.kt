package com.minolio.ecommerce.gravity.common

import android.content.Context
import com.minolio.ecommerce.common.SingletonHolder
import com.minolio.ecommerce.common.stringNamedAfter

/**
 * The site's texts, one instance per application: the remote value for a key, else the app's string resource named
 * after the key with `.` as `_`, else the key itself.
 */
class GravitySiteProperties private constructor(private val context: Context) : RemoteSiteProperties() {

    fun getString(key: String): String = remoteValue(key) ?: context.stringNamedAfter(key)

    companion object {
        private val holder = SingletonHolder<GravitySiteProperties, Context> { GravitySiteProperties(it.applicationContext) }

        fun getInstance(context: Context): GravitySiteProperties = holder.getInstance(context)
    }
}

/**
 * The site's text for [key] (see [GravitySiteProperties.getString]).
 */
fun Context.siteText(key: String): String = GravitySiteProperties.getInstance(this).getString(key)

/**
 * The remote value of these properties for [key], else the site's text for it.
 */
fun RemoteSiteProperties.siteText(context: Context, key: String): String = remoteValue(key) ?: context.siteText(key)
