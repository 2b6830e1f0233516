package com.minolio.ecommerce.events

/**
 * An analytics event: its name and optional key/value metadata.
 */
data class Event(
    val name: String,
    val metadata: Map<String, String>?
)
