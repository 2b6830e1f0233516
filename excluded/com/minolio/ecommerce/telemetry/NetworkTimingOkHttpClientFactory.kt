/*
 * Builds the OkHttp client that React Native's networking module uses, and adds a timing event
 * listener factory when a timing module is set. The module is read only when a client is built, so
 * setModule affects only clients built afterwards.
 */
package com.minolio.ecommerce.telemetry

import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.ReactCookieJarContainer
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Factory to inject timing event listener into React Native's OkHttp client
 */
class NetworkTimingOkHttpClientFactory(
    private var timingModule: NetworkTimingModule?
) : OkHttpClientFactory {

    fun setModule(module: NetworkTimingModule) {
        this.timingModule = module
    }

    override fun createNewNetworkModuleClient(): OkHttpClient {
        // OkHttp treats a timeout of zero as no timeout.
        val builder = OkHttpClient.Builder()
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .cookieJar(ReactCookieJarContainer())

        timingModule?.let {
            // The cast throws if getInterceptor() returns anything other than a TimingInterceptor.
            builder.eventListenerFactory(
                (it.getInterceptor() as NetworkTimingModule.TimingInterceptor).createEventListenerFactory()
            )
        }

        return builder.build()
    }
}
