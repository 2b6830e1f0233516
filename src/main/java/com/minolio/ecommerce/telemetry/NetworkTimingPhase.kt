package com.minolio.ecommerce.telemetry

/**
 * Represents timing information for a single phase of a network request
 */
data class NetworkTimingPhase(
    val name: String,
    val startTime: Long,
    val endTime: Long,
    val duration: Long
)
