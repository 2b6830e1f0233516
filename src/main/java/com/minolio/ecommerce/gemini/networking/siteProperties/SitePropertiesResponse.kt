package com.minolio.ecommerce.gemini.networking.siteProperties

/**
 * The site's texts and settings as the shop API sends them. Not sealed: its users handle only
 * Success, in `when` statements.
 */
abstract class SitePropertiesResponse {
    data class Success(val siteProperties: List<SiteProperty>) : SitePropertiesResponse()

    object Error : SitePropertiesResponse()

    data class SiteProperty(val key: String, val value: String)
}
