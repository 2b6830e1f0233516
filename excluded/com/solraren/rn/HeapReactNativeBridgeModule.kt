/*
 * Exposes a React Native bridge module that forwards JavaScript invocations and callback results
 * to a wrapper and sends events back to JavaScript. It gives the wrapper itself as the emitter and
 * counts registered JavaScript listeners.
 */
package com.solraren.rn

import com.solraren.rn.csq.HeapAutocaptureWrapperImpl
import com.solraren.rn.csq.InvocationEventEmitter
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

@Suppress("UNUSED_PARAMETER")
class HeapReactNativeBridgeModule internal constructor(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  InvocationEventEmitter {

  override fun getName() = NAME

  private val heapWrapper: HeapAutocaptureWrapperImpl =
    HeapAutocaptureWrapperImpl(reactContext, invocationEventEmitter = this)

  /**
   * Raised by addListener and lowered by removeListeners, and sendInvocationEvent checks that it
   * is not zero.
   */
  private var listenerCount = 0

  @ReactMethod
  fun handleInvocation(method: String, arguments: ReadableMap, promise: Promise) =
    heapWrapper.handleInvocation(method, arguments, promise)

  @ReactMethod
  fun handleResult(callbackId: String, data: Dynamic?, error: String?) =
    heapWrapper.handleResult(callbackId, data, error)

  @ReactMethod
  fun addListener(eventName: String) {
    listenerCount++
    heapWrapper.onListenerAdded()
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Subtracts the whole batch at once, so removing 2 after 3 adds leaves 1.
    listenerCount -= count
    heapWrapper.onListenersRemoved(count)
  }

  override fun sendInvocationEvent(payload: WritableMap) {
    // check throws IllegalStateException when the count is zero, so nothing is emitted before
    // JavaScript subscribes.
    check(listenerCount != 0) { "Bridge has no listeners." }

    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("Invocation", payload)
  }

  companion object {
    const val NAME = "HeapReactNativeBridgeModule"
  }
}
