package com.minolio.ecommerce.telemetry

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Each timing collected by a listener is sent to JavaScript as a NetworkTiming event.
 */
class NetworkTimingModule(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext), NetworkTimingEventListener.NetworkTimingCallback {
    
    companion object {
        private const val MODULE_NAME = "NetworkTimingModule"
        private const val EVENT_NETWORK_TIMING = "NetworkTiming"
    }

    override fun getName(): String = MODULE_NAME

    /**
     * Creates the interceptor for OkHttp
     */
    fun getInterceptor(): Interceptor {
        // The interceptor only passes requests through. Timings are recorded only when its
        // createEventListenerFactory() is installed on the OkHttp client.
        return TimingInterceptor(this)
    }

    /**
     * Called by NetworkTimingEventListener when timings are collected
     */
    override fun onTimingsCollected(timings: NetworkTimingData) {
        // Failures are logged and not rethrown, so emitting can't throw into the OkHttp event that
        // triggered the send.
        try {
            val params = Arguments.createMap().apply {
                putString("traceId", timings.traceId)
                putString("spanId", timings.spanId)
                putString("url", timings.url)
                putString("method", timings.method)
                // The bridge map has no long type. Millisecond epoch values stay below 2^53, so a
                // double holds them exactly.
                putDouble("requestStart", timings.requestStart.toDouble())
                putDouble("requestEnd", timings.requestEnd.toDouble())
                
                // Convert phases array
                val phasesArray = Arguments.createArray()
                timings.phases.forEach { phase ->
                    val phaseMap = Arguments.createMap().apply {
                        putString("name", phase.name)
                        putDouble("startTime", phase.startTime.toDouble())
                        putDouble("endTime", phase.endTime.toDouble())
                        putDouble("duration", phase.duration.toDouble())
                    }
                    phasesArray.pushMap(phaseMap)
                }
                putArray("phases", phasesArray)
                
                // Add metadata
                putMap("metadata", Arguments.createMap().apply {
                    // Optional fields are left out rather than set to null, so JavaScript sees
                    // missing keys.
                    timings.metadata.remoteAddress?.let { putString("remoteAddress", it) }
                    timings.metadata.localAddress?.let { putString("localAddress", it) }
                    putBoolean("connectionReused", timings.metadata.connectionReused)
                    timings.metadata.protocol?.let { putString("protocol", it) }
                    timings.metadata.tlsVersion?.let { putString("tlsVersion", it) }
                    timings.metadata.cipherSuite?.let { putString("cipherSuite", it) }
                })
            }
            sendEvent(EVENT_NETWORK_TIMING, params)
        } catch (e: Exception) {
            Log.e(MODULE_NAME, "Error emitting timing data", e)
        }
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    // Required for RN Event Emitter
    @ReactMethod
    fun addListener(eventName: String) {
        // Required for RN Built in Event Emitter Calls.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for RN Built in Event Emitter Calls.
    }

    /**
     * Custom interceptor that captures timing events
     */
    class TimingInterceptor(private val callback: NetworkTimingEventListener.NetworkTimingCallback) : Interceptor {
        
        // Note: This interceptor is kept simple and just passes through.
        // The actual timing measurement is done by the EventListener created in createEventListenerFactory()
        
        override fun intercept(chain: Interceptor.Chain): Response {
            return chain.proceed(chain.request())
        }
        
        /**
         * Creates an EventListener.Factory that OkHttp will use to create EventListeners
         */
        fun createEventListenerFactory(): EventListener.Factory {
            // Called once per call, which gives every call its own listener state.
            return EventListener.Factory { call ->
                val request = call.request()
                
                // Extract trace context from headers
                // First try traceparent (W3C trace context format), then fall back to individual headers
                val traceId = request.header("traceparent")?.split("-")?.getOrNull(1)
                    ?: request.header("x-trace-id") ?: ""
                // With "traceparent: 00-abc-def-01", traceId is "abc" and spanId is "def". Each id
                // falls back to its own header on its own, so the two may come from different
                // headers.
                val spanId = request.header("traceparent")?.split("-")?.getOrNull(2)
                    ?: request.header("x-span-id") ?: ""
                
                // A missing id is an empty string here. Such calls get EventListener.NONE and emit
                // no timing event.
                if (traceId.isNotEmpty() && spanId.isNotEmpty()) {
                    NetworkTimingEventListener(
                        traceId = traceId,
                        spanId = spanId,
                        url = request.url.toString(),
                        method = request.method,
                        callback = callback
                    )
                } else {
                    // Return a no-op listener if no trace context
                    EventListener.NONE
                }
            }
        }
    }
}
