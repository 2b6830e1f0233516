/*
 * Holds the timing record of one traced network request, with its phases and metadata.
 */
package com.minolio.ecommerce.telemetry

data class NetworkTimingData(
  val traceId: String,
  val spanId: String,
  val url: String,
  val method: String,
  val requestStart: Long,
  val requestEnd: Long,
  val phases: List<NetworkTimingPhase>,
  val metadata: NetworkTimingMetadata
)
