/*
 * Builds and rewrites URL strings with Android's Uri.Builder; each helper parses its input,
 * changes the scheme, authority, path or query, and returns the rebuilt string, keeping no state
 * between calls. buildURLWithTracking chooses a base, then addGATracking appends utm_source and
 * utm_medium only where absent, which removeTracking undoes while keeping other parameters.
 */
package com.minolio.ecommerce.ui.common

import android.content.Context
import android.net.Uri

import com.minolio.ecommerce.R

class WLCommons {
    companion object {
        const val USER_ID_V6 = "user_id_V6"
        const val APP_GA_SESSION_COOKIE = "wl_gasc"
        const val JSESSIONID = "JSESSIONID"
        const val OPAQUE_PREFIX = "Opaque"

        const val UTM_SOURCE = "ecom_whitelabel"
        const val UTM_MEDIUM = "app"

        /**
         * Carries a typed value for buildURLWithTracking; with type URL a non-null value replaces
         * the base URL.
         */
        data class OneSignalData(
            val type: DataType,
            val value: String?
        ) {
            enum class DataType {
                URL
            }
        }

        fun buildURLWithTracking(
            baseURL: String,
            data: OneSignalData?,
            source: String = UTM_SOURCE,
            medium: String = UTM_MEDIUM
        ): String {
            // Starting from baseURL means null data or a null value still yield the base URL with
            // tracking added.
            var builder = Uri.parse(baseURL).buildUpon()

            when (data?.type) {
                OneSignalData.DataType.URL -> {
                    data.value?.let { builder = Uri.parse(it).buildUpon() }
                    // The scheme is forced to https in the URL case even when value is null, so an
                    // http baseURL is upgraded too.
                    builder.scheme("https")
                }
                else -> {}
            }

            return addGATracking(
                builder,
                source,
                medium
            ).build().toString()
        }

        private fun addGATracking(
            builder: Uri.Builder,
            source: String,
            medium: String
        ): Uri.Builder {
            val uri = builder.build()
            // Checks a built snapshot, so existing values win: a URL already carrying utm_source=x
            // gets only utm_medium=app appended.
            if (uri.getQueryParameter("utm_source") == null) {
                builder.appendQueryParameter("utm_source", source)
            }
            if (uri.getQueryParameter("utm_medium") == null) {
                builder.appendQueryParameter("utm_medium", medium)
            }

            return builder
        }

        fun removeTracking(url: String): String {
            // uri keeps the original query for reading while builder starts cleared; names come as
            // a set, so a repeated key keeps only its first value.
            val uri = Uri.parse(url).buildUpon().build()
            val builder = Uri.parse(url).buildUpon().clearQuery()

            uri.queryParameterNames
                .filter { it != "utm_source" && it != "utm_medium" }
                .forEach {
                    builder.appendQueryParameter(it, uri.getQueryParameter(it))
                }

            return builder.build().toString()
        }

        fun removeQueryParams(url: String): String {
            // Drops the whole query, tracking or not, while path and fragment are kept.
            return Uri.parse(url)
                .buildUpon()
                .clearQuery()
                .build()
                .toString()
        }

        fun buildURL(
            authority: String,
            context: Context
        ): String {
            val shippingCountry = context.resources.getString(R.string.shippingCountry)
            val switchCurrency = context.resources.getString(R.string.switchCurrency)

            // Country and currency are only added when both are configured
            return Uri.Builder()
                .scheme("https")
                .authority(authority)
                .apply {
                    if (shippingCountry.isNotEmpty() && switchCurrency.isNotEmpty()) {
                        appendQueryParameter("shippingcountry", shippingCountry)
                            .appendQueryParameter(
                                "switchcurrency",
                                switchCurrency
                            )
                    }
                }
                .build()
                .toString()
        }

        fun appendPath(
            url: String,
            path: String
        ): String {
            // appendPath encodes the segment, so a path containing a slash becomes one encoded
            // segment, not two.
            return Uri.parse(url)
                .buildUpon()
                .appendPath(path)
                .build()
                .toString()
        }

        fun appendMultipleUrlPaths(
            url: String,
            paths: List<String>
        ): String {
            val builder = Uri.parse(url).buildUpon()
            // Segments are added in list order; an empty list returns the URL as reparsed.
            for (path in paths) {
                builder.appendPath(path)
            }

            return builder.build()
                .toString()
        }

        fun appendParameter(
            url: String,
            parameterKey: String,
            parameterValue: String
        ): String {
            // Appends without checking for the key, so calling it twice with one key leaves two
            // entries.
            return Uri.parse(url)
                .buildUpon()
                .appendQueryParameter(parameterKey, parameterValue)
                .build()
                .toString()
        }
    }
}
