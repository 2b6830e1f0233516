package com.minolio.ecommerce.gemini.networking.common

import android.content.Context
import com.minolio.ecommerce.common.SingletonHolder
import com.minolio.ecommerce.common.stringNamedAfter
import java.util.SortedMap
import java.util.TreeMap

/**
 * The site's texts for the networking layer: the value the shop API gave for a key, else the
 * app's string resource named after the key with each "." as "_", else the key itself.
 */
class NetworkingSiteProperties private constructor(private val context: Context) {

    /**
     * The shop API's values by key, looked up without regard to case.
     */
    var remoteSiteProperties: SortedMap<String, String> = TreeMap(String.CASE_INSENSITIVE_ORDER)

    /**
     * The method form of the setter, as the splash calls it; its JVM name keeps it apart from the
     * property's setter.
     */
    @JvmName("applyRemoteSiteProperties")
    fun setRemoteSiteProperties(properties: SortedMap<String, String>) {
        remoteSiteProperties = properties
    }

    fun getString(key: String): String = remoteSiteProperties[key] ?: context.stringNamedAfter(key)

    /**
     * The text for [key] with each placeholder of [replacements] (e.g. "${path}") replaced by its
     * value.
     */
    fun getString(key: String, replacements: Map<String, String>): String =
        replacements.entries.fold(getString(key)) { text, (placeholder, value) -> text.replace(placeholder, value) }

    companion object {
        private val holder = SingletonHolder<NetworkingSiteProperties, Context> {
            NetworkingSiteProperties(it.applicationContext)
        }

        /**
         * One instance for the app. [client] is not used: the remote values are set by the caller
         * that fetched them.
         */
        fun getInstance(context: Context, client: GeminiApolloClient): NetworkingSiteProperties = holder.getInstance(context)
    }
}
