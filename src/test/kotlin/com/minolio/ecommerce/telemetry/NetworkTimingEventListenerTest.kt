/*
 * Checks that NetworkTimingEventListener turns OkHttp's call events into named timing phases plus
 * connection metadata, reported to a callback once per call. The first test runs real calls
 * against a MockWebServer through a client whose listener factory takes the trace and span ids
 * from request headers. The second drives the listener's event methods by hand to check how the
 * TCP connect is split from the TLS handshake. Reports pile up in collected in the order calls
 * end.
 */
package com.minolio.ecommerce.telemetry

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.InetSocketAddress
import java.net.Proxy

class NetworkTimingEventListenerTest {
    private val server = MockWebServer()
    private val collected = mutableListOf<NetworkTimingData>()
    private val collector = object : NetworkTimingEventListener.NetworkTimingCallback {
        override fun onTimingsCollected(timings: NetworkTimingData) {
            collected.add(timings)
        }
    }

    // One listener per call, carrying the trace ids the request was sent with.
    private val client = OkHttpClient.Builder()
        .eventListenerFactory { call ->
            val request = call.request()
            // The !! fails any call lacking either header; call() sets both.
            NetworkTimingEventListener(
                request.header("trace-id")!!, request.header("span-id")!!,
                request.url.toString(), request.method, collector)
        }
        .build()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() = server.shutdown()

    private fun call(span: String) {
        val request = Request.Builder().url(server.url("/products"))
            .header("trace-id", "trace-1").header("span-id", span).build()
        // Reading the whole body and closing the response returns the connection to the pool, so
        // the second call can reuse it.
        client.newCall(request).execute().use { it.body!!.string() }
    }

    @Test
    fun reportsPhasesInOrderAndConnectionReuse() {
        server.enqueue(MockResponse().setBody("first"))
        server.enqueue(MockResponse().setBody("second"))

        call("span-1")
        call("span-2")

        // One report per call.
        assertEquals(2, collected.size)
        val first = collected[0]
        assertEquals("trace-1", first.traceId)
        assertEquals("span-1", first.spanId)
        assertEquals(server.url("/products").toString(), first.url)
        assertEquals("GET", first.method)
        val names = first.phases.map { it.name }
        // dns.lookup is left out of the comparison, so the test holds whether or not a lookup is
        // reported.
        assertEquals(
            listOf("tcp.connect", "request.send", "server.processing", "response.download"),
            names.filter { it != "dns.lookup" })
        // Every phase must have a non-negative span whose duration is exactly end minus start.
        first.phases.forEach { assertTrue(it.name, it.endTime >= it.startTime && it.duration == it.endTime - it.startTime) }
        assertTrue(first.requestEnd >= first.requestStart)
        assertFalse(first.metadata.connectionReused)
        // MockWebServer answers over plain HTTP/1.1, reported as "http/1.1".
        assertEquals("http/1.1", first.metadata.protocol)

        // The second call goes over the pooled connection: no connect phase, reuse flagged.
        val second = collected[1]
        assertEquals("span-2", second.spanId)
        assertTrue(second.metadata.connectionReused)
        // With no connect phase, the list begins at request.send.
        assertEquals(listOf("request.send", "server.processing", "response.download"), second.phases.map { it.name })
    }

    /** OkHttp's events for a new HTTPS connection: the TCP connect, then the TLS handshake. */
    @Test
    fun httpsConnectReportsTheTcpConnectApartFromTheHandshake() {
        // The call is never executed; it only gives the listener a Call to receive.
        val call = OkHttpClient().newCall(Request.Builder().url("https://localhost/").build())
        val listener = NetworkTimingEventListener("trace-1", "span-1", "https://localhost/", "GET", collector)
        val address = InetSocketAddress("localhost", 443)
        listener.callStart(call)
        listener.connectStart(call, address, Proxy.NO_PROXY)
        // The sleeps make the TCP start clearly earlier than the handshake start.
        Thread.sleep(20)
        listener.secureConnectStart(call)
        Thread.sleep(20)
        listener.secureConnectEnd(call, null)
        // connectEnd arrives after the handshake ends, yet the TCP phase must end by the time TLS
        // starts, so the listener closes it at secureConnectStart.
        listener.connectEnd(call, address, Proxy.NO_PROXY, Protocol.HTTP_1_1)
        listener.callEnd(call)

        // single() also asserts that callEnd produced exactly one report.
        val phases = collected.single().phases.associateBy { it.name }
        val tcp = phases.getValue("tcp.connect")
        val tls = phases.getValue("tls.handshake")
        assertTrue(tcp.startTime < tls.startTime)
        assertTrue(tcp.endTime <= tls.startTime)
    }
}
