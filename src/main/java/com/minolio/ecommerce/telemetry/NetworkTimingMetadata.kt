/*
 * Connection details for one call; nullable fields stay null when unknown.
 */
package com.minolio.ecommerce.telemetry

data class NetworkTimingMetadata(
    val remoteAddress: String? = null,
    val localAddress: String? = null,
    val connectionReused: Boolean = false,
    val protocol: String? = null,
    val tlsVersion: String? = null,
    val cipherSuite: String? = null
)
