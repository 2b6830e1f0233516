package com.minolio.ecommerce.gemini.networking.type

import com.apollographql.apollo.api.ScalarType

/**
 * The shop API's custom scalars, each mapped to the Kotlin class Apollo's default adapters read it
 * as.
 */
enum class CustomType : ScalarType {
  /**
   * Text shown to the user, in the site's language.
   */
  DISPLAYSTRING {
    override fun typeName(): String = "DisplayString"

    override fun className(): String = "kotlin.Any"
  },

  ID {
    override fun typeName(): String = "ID"

    override fun className(): String = "kotlin.String"
  }
}
