/*
 * Starts the CSQ SDK, configures product analytics and passes initialization parameters to a
 * telemetry object. Each call posts its work to the UI thread through the shared
 * ReactNativeUiThreadUtil, so the bridge caller does not wait for it. initComponents creates the
 * telemetry object by reflection and routes three type and version keys to their own setters.
 * Every other key, including a flag the method adds itself, goes to a generic collect method.
 */
package com.solraren.rn.csq

import android.content.Context
import android.util.Log
import com.solraren.CSQ
import com.solraren.api.model.ProductAnalyticsOptions
import com.solraren.rn.utils.MapUtil
import com.solraren.rn.utils.ReactNativeUiThreadUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

class CSQInitialization (
    private val reactContext: ReactApplicationContext,
    private val reactNativeUiThreadUtil: ReactNativeUiThreadUtil
) {

    fun start() {
        reactNativeUiThreadUtil.runOnUiThread {
            // start gives the SDK the application context, whereas configureProductAnalytics below
            // passes the React context itself.
            CSQ.start(reactContext.applicationContext)
        }
    }

    fun configureProductAnalytics(envId: String, productAnalyticsOptions: ProductAnalyticsOptions) {
        reactNativeUiThreadUtil.runOnUiThread {
            CSQ.configureProductAnalytics(reactContext as Context, envId, productAnalyticsOptions)
        }
    }

    fun initComponents(params: ReadableMap) {
        reactNativeUiThreadUtil.runOnUiThread {
            try {
                // Copying into a new writable map lets a flag be added without altering the
                // caller's ReadableMap.
                val map: WritableMap = Arguments.createMap()
                map.merge(params)
                // This flag is not one of the three special keys, so it reaches telemetryCollect
                // like any other entry; if params already holds it, it is overwritten with true.
                map.putBoolean("xpf_rn_csq_sdk_enabled", true)
                // A missing class or a failing no-arg constructor throws here and lands in the
                // outer catch, so no key is processed.
                val clazz = Class.forName("com.solraren.android.api.bridge.telemetry.TelemetryInterface")
                val instance: Any = clazz.newInstance()
                // Telemetry methods are resolved reflectively; a missing one aborts the whole initialization
                val telemetryCollect = instance.javaClass.declaredMethods.first { it.name == "telemetryCollect" }
                val setXPFType = instance.javaClass.declaredMethods.first { it.name == "setXPFType" }
                val setXPFVersion = instance.javaClass.declaredMethods.first { it.name == "setXPFVersion" }
                val setXPFBridgeVersion = instance.javaClass.declaredMethods.first { it.name == "setXPFBridgeVersion" }
                val iterator = map.keySetIterator()
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
                    // Each key is handled in its own try, so one failed invocation is logged at
                    // debug level and the loop moves on; for example {xpf_type: "rn", foo: 1}
                    // yields setXPFType("rn"), telemetryCollect("foo", 1) and
                    // telemetryCollect("xpf_rn_csq_sdk_enabled", true).
                    when (key) {
                        "xpf_type" -> {
                            try {
                                setXPFType.invoke(instance, map.getString(key))
                            } catch (e: Exception) {
                                Log.d("CSLIB", "Exception failure while calling ${setXPFType.name}", e)
                            }
                        }
                        "xpf_version" -> {
                            try {
                                setXPFVersion.invoke(instance, map.getString(key))
                            } catch (e: Exception) {
                                Log.d("CSLIB", "Exception failure while calling ${setXPFVersion.name}", e)
                            }
                        }
                        "xpf_bridge_version" -> {
                            try {
                                setXPFBridgeVersion.invoke(instance, map.getString(key))
                            } catch (e: Exception) {
                                Log.d("CSLIB", "Exception failure while calling ${setXPFBridgeVersion.name}", e)
                            }
                        }
                        else -> {
                            try {
                                // Unlike the three setters, which receive map.getString, the
                                // generic collector gets whatever MapUtil.getValueForKey returns
                                // for the key.
                                val value = MapUtil.getValueForKey(map, key)
                                telemetryCollect.invoke(
                                    instance,
                                    key, value
                                )
                            } catch (e: Exception) {
                                Log.d("CSLIB", "Exception failure while calling ${telemetryCollect.name}", e)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached when the reflective setup fails; the error is logged and printed, and
                // initialization ends without rethrowing.
                Log.e("CSLIB", "Exception failure while initializing components", e)
                e.printStackTrace()
            }
        }
    }
}
