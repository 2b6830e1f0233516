/*
 * Times the phases of one OkHttp call. Each start callback stores a wall-clock TimingEvent under a
 * phase key, and the matching end callback fills in its endTime. When the first of
 * responseBodyEnd, callFailed or callEnd arrives, sendTimings turns every finished entry into a
 * NetworkTimingPhase. It then passes one NetworkTimingData to the callback. A phase that was
 * started but never ended has no endTime and is left out of the report, so a failed call reports
 * only the phases that finished.
 */
package com.minolio.ecommerce.telemetry

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * The trace ids, url and method are fixed when the listener is created and are copied unchanged
 * into the report.
 */
class NetworkTimingEventListener(
    private val traceId: String,
    private val spanId: String,
    private val url: String,
    private val method: String,
    private val callback: NetworkTimingCallback
) : EventListener() {

    interface NetworkTimingCallback {
        fun onTimingsCollected(timings: NetworkTimingData)
    }

    // Timing event data
    data class TimingEvent(
        val startTime: Long,
        var endTime: Long? = null
    )

    // Internal state
    private var requestStartTime: Long = 0
    /**
     * Keys used are "dns", "tcp", "tls", "request", "ttfb" and "download". A repeated start
     * callback for the same key replaces the earlier entry, so only the latest attempt of a phase
     * is reported.
     */
    private val timings = mutableMapOf<String, TimingEvent>()
    private var remoteAddress: String? = null
    private var protocol: String? = null
    private var connectionReused = false
    /**
     * Several terminal callbacks can reach sendTimings for one call, for example responseBodyEnd
     * followed by callEnd. This flag lets only the first of them build and emit data.
     */
    private var timingsSent = false

    override fun callStart(call: Call) {
        super.callStart(call)
        requestStartTime = System.currentTimeMillis()
    }

    override fun dnsStart(call: Call, domainName: String) {
        super.dnsStart(call, domainName)
        timings["dns"] = TimingEvent(System.currentTimeMillis())
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        super.dnsEnd(call, domainName, inetAddressList)
        timings["dns"]?.endTime = System.currentTimeMillis()
        // Only the first resolved address is kept. It stays null when DNS is skipped, for example
        // on a reused connection, or when the list is empty.
        remoteAddress = inetAddressList.firstOrNull()?.hostAddress
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        super.connectStart(call, inetSocketAddress, proxy)
        timings["tcp"] = TimingEvent(System.currentTimeMillis())
    }

    /**
     * With TLS the TCP connect ends where the handshake starts.
     */
    override fun secureConnectStart(call: Call) {
        super.secureConnectStart(call)
        timings["tcp"]?.endTime = System.currentTimeMillis()
        // The two clock reads are separate, so the TLS start can be a millisecond or so after the
        // TCP end.
        timings["tls"] = TimingEvent(System.currentTimeMillis())
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        super.secureConnectEnd(call, handshake)
        timings["tls"]?.endTime = System.currentTimeMillis()
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        // Without TLS the TCP phase ends here; with TLS it ended when the handshake started
        if (timings["tls"] == null) {
            timings["tcp"]?.endTime = System.currentTimeMillis()
        }
        this.protocol = protocol?.toString()
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        super.connectionAcquired(call, connection)
        // Check if this is a reused connection
        connectionReused = timings["dns"] == null && timings["tcp"] == null
    }

    override fun requestHeadersStart(call: Call) {
        super.requestHeadersStart(call)
        timings["request"] = TimingEvent(System.currentTimeMillis())
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        super.requestHeadersEnd(call, request)
        timings["request"]?.endTime = System.currentTimeMillis()
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        // This overwrites the end set in requestHeadersEnd, so for a request with a body the phase
        // runs from header start to body end.
        timings["request"]?.endTime = System.currentTimeMillis()
    }

    override fun responseHeadersStart(call: Call) {
        super.responseHeadersStart(call)
        // TTFB (Time to First Byte) starts when the request was sent, or now if that is unknown
        timings["ttfb"] = TimingEvent(timings["request"]?.endTime ?: System.currentTimeMillis())
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        super.responseHeadersEnd(call, response)
        timings["ttfb"]?.endTime = System.currentTimeMillis()
        // Start download timer
        timings["download"] = TimingEvent(System.currentTimeMillis())
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        super.responseBodyEnd(call, byteCount)
        timings["download"]?.endTime = System.currentTimeMillis()
        // After this call, a later callEnd returns early because of the guard, so requestEnd is
        // the time the body finished.
        sendTimings()
    }

    override fun callFailed(call: Call, ioe: IOException) {
        super.callFailed(call, ioe)
        // Still send whatever timings we collected
        sendTimings()
    }

    override fun callEnd(call: Call) {
        super.callEnd(call)
        sendTimings()
    }

    private fun sendTimings() {
        // Prevent duplicate timing sends
        if (timingsSent) return
        timingsSent = true

        // requestEnd is read when the first terminal callback arrives, not when the call is torn
        // down.
        val requestEndTime = System.currentTimeMillis()
        val phases = mutableListOf<NetworkTimingPhase>()

        // Convert timings to phase data
        timings["dns"]?.let { dns ->
            dns.endTime?.let { endTime ->
                phases.add(NetworkTimingPhase(
                    name = "dns.lookup",
                    startTime = dns.startTime,
                    endTime = endTime,
                    duration = endTime - dns.startTime
                ))
            }
        }

        timings["tcp"]?.let { tcp ->
            tcp.endTime?.let { endTime ->
                phases.add(NetworkTimingPhase(
                    name = "tcp.connect",
                    startTime = tcp.startTime,
                    endTime = endTime,
                    duration = endTime - tcp.startTime
                ))
            }
        }

        // The TLS phase is reported only when a "tcp" entry also exists.
        timings["tls"]?.let { tls ->
            timings["tcp"]?.let { tcp ->
                tls.endTime?.let { endTime ->
                    phases.add(NetworkTimingPhase(
                        name = "tls.handshake",
                        startTime = tls.startTime,
                        endTime = endTime,
                        duration = endTime - tls.startTime
                    ))
                }
            }
        }

        timings["request"]?.let { request ->
            request.endTime?.let { endTime ->
                phases.add(NetworkTimingPhase(
                    name = "request.send",
                    startTime = request.startTime,
                    endTime = endTime,
                    duration = endTime - request.startTime
                ))
            }
        }

        // The TTFB entry is reported under the name "server.processing".
        timings["ttfb"]?.let { ttfb ->
            ttfb.endTime?.let { endTime ->
                phases.add(NetworkTimingPhase(
                    name = "server.processing",
                    startTime = ttfb.startTime,
                    endTime = endTime,
                    duration = endTime - ttfb.startTime
                ))
            }
        }

        timings["download"]?.let { download ->
            download.endTime?.let { endTime ->
                phases.add(NetworkTimingPhase(
                    name = "response.download",
                    startTime = download.startTime,
                    endTime = endTime,
                    duration = endTime - download.startTime
                ))
            }
        }

        // requestStart stays 0 if callStart never ran. localAddress, tlsVersion and cipherSuite
        // keep their defaults here.
        val timingData = NetworkTimingData(
            traceId = traceId,
            spanId = spanId,
            url = url,
            method = method,
            requestStart = requestStartTime,
            requestEnd = requestEndTime,
            phases = phases,
            metadata = NetworkTimingMetadata(
                remoteAddress = remoteAddress,
                connectionReused = connectionReused,
                protocol = protocol
            )
        )

        // Because of the timingsSent guard, this runs at most once per listener.
        callback.onTimingsCollected(timingData)
    }
}
