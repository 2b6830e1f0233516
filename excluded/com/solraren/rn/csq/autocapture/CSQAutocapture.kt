/*
 * Connects HeapBridgeSupport to the React Native JavaScript side in both directions. Calls from
 * JavaScript enter handleInvocation, which converts the arguments, dispatches them to
 * bridgeSupport on the caller's thread and settles the promise. Calls from native code reach
 * sendInvocation as bridgeSupport's delegate and are emitted as invocation events. JavaScript's
 * replies return through handleResult and are matched by callbackId. Outgoing events and replies
 * share one background thread and run in the order they were submitted.
 */
package com.solraren.rn.csq.autocapture

import com.solraren.rn.csq.InvocationEventEmitter
import com.solraren.rn.csq.utils.toAny
import com.solraren.rn.csq.utils.toMap
import com.solraren.rn.csq.utils.toWritable
import com.solraren.rn.csq.utils.toWritableMap
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import io.heap.core.logs.HeapLogger
import io.heap.core.support.HeapBridgeSupport
import io.heap.core.support.InvalidParametersException
import io.heap.core.support.UnknownMethodException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CSQAutocapture(

    private val context: ReactApplicationContext,
    private val eventEmitter: InvocationEventEmitter,

    ) : HeapBridgeSupport.Delegate {


    private val bridgeSupport = HeapBridgeSupport(context)


    /**
     * Created on first use; with a single thread, queued blocks never overlap.
     */
    private val asyncExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    /**
     * Runs after bridgeSupport is initialized, since it is declared above; from here on
     * bridgeSupport routes its outgoing calls to sendInvocation.
     */
    init {
        bridgeSupport.delegate = this
    }

    /**
     * Blocks are dropped without notice once the executor is shut down. ThreadDeath is rethrown;
     * any other error is logged and swallowed, so later blocks still run.
     */
    fun executeAsync(block: () -> Unit) {
        synchronized(asyncExecutor) {
            if (!asyncExecutor.isShutdown) {
                asyncExecutor.execute {
                    try {
                        block()
                    } catch (death: ThreadDeath) {
                        throw death
                    } catch (e: Throwable) {
                        HeapLogger.error("Heap encountered an error in the runtime bridge", "HeapReactNativeBridge", e)
                    }
                }
            }
        }
    }

    /**
     * The two specific catches must precede Throwable, or their cases would be rejected as
     * UNKNOWN. A null result resolves the promise with null.
     */
    fun handleInvocation(method: String, arguments: ReadableMap, promise: Promise) {
        try {
            val args = arguments.toMap() as Map<Any, Any>
            val result = bridgeSupport.handleInvocation(method, args)
            promise.resolve(result?.toWritable())
        } catch (exception: UnknownMethodException) {
            promise.reject(
                "NOT_IMPLEMENTED",
                "The method $method is not implemented in the Java runtime.",
                exception
            )
        } catch (exception: InvalidParametersException) {
            promise.reject(
                "BAD_ARGS",
                "Invalid arguments sent to $method in the Java runtime. See logs for details.",
                exception
            )
        } catch (error: Throwable) {
            promise.reject(
                "UNKNOWN",
                "An unknown error occurred while calling $method in the Java runtime. See logs for details.",
                error
            )
        }
    }

    /**
     * Both overloads convert data inside the queued block, on the executor thread; null data stays
     * null.
     */
    fun handleResult(callbackId: String, data: Dynamic?, error: String?) {
        executeAsync {
            bridgeSupport.handleResult(callbackId, data?.toAny(), error)
        }
    }

    fun handleResult(callbackId: String, data: ReadableMap?, error: String?) {
        executeAsync {
            bridgeSupport.handleResult(callbackId, data?.toMap(), error)
        }
    }

    override fun sendInvocation(method: String, arguments: Map<*, *>?, callbackId: String?) {
        executeAsync {
            try {
                val eventData = Arguments.createMap().apply {
                    putString("type", "invocation")
                    putString("method", method)
                    // arguments and callbackId are left out of the map when null rather than
                    // written as null values.
                    arguments?.let {
                        putMap("arguments", it.toWritableMap())
                    }
                    callbackId?.let {
                        putString("callbackId", it)
                    }

                }

                eventEmitter.sendInvocationEvent(eventData)
            } catch (t: Throwable) {
                // Report the failure to the pending callback, if any
                if (callbackId != null) {
                    // This block already runs on the executor thread, so it calls bridgeSupport
                    // directly with null data and a message holding the throwable's string form.
                    bridgeSupport.handleResult(callbackId, null, "Sending invocation failed with $t.")
                }
            }
        }
    }
}
