/*
 * Assembles an OkHttpClient from optional parts collected through chained setters. Each with
 * method stores its argument and returns the builder itself, so the calls can come in any order
 * before build(). build() applies the timeout extension, chosen by debugTimeouts, and then adds
 * the cache and each interceptor that was set, skipping any left null. The interceptors are always
 * added in the same order: user agent, device ID, cookie, then SDK identifier, whatever order the
 * setters were called in.
 */
package com.melvinia.beacon.internal.core.api

import android.content.Context
import android.os.Build
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.extensions.addLoggingInterceptors
import com.melvinia.beacon.internal.core.extensions.defaultTimeouts
import com.melvinia.beacon.internal.core.extensions.enableSupportForNewerTLS
import okhttp3.Cache
import okhttp3.OkHttpClient

internal class BeaconOkHttpClientBuilder {

    private var cache: Cache? = null
    private var cookieInterceptor: DocsCookieInterceptor? = null
    private var userAgentInterceptor: UserAgentInterceptor? = null
    private var sdkIdentifierInterceptor: SDKIdentifierInterceptor? = null
    private var deviceIdInterceptor: DeviceIdInterceptor? = null
    private var logsEnabled: Boolean = false
    private var debugTimeouts: Boolean = false

    private val cacheSize: Long = 10 * 1024 * 1024

    fun withCache(
        cache: Cache?
    ) = apply {
        this.cache = cache
    }

    fun withCookieInterceptor(
        cookieInterceptor: DocsCookieInterceptor
    ) = apply {
        this.cookieInterceptor = cookieInterceptor
    }

    fun withUserAgentInterceptor(
        userAgentInterceptor: UserAgentInterceptor
    ) = apply {
        this.userAgentInterceptor = userAgentInterceptor
    }

    fun withSDKIdentifierInterceptor(
        sdkIdentifierInterceptor: SDKIdentifierInterceptor
    ) = apply {
        this.sdkIdentifierInterceptor = sdkIdentifierInterceptor
    }

    fun withDeviceIdInterceptor(
        interceptor: DeviceIdInterceptor
    ) = apply {
        this.deviceIdInterceptor = interceptor
    }

    private fun createCache(
        context: Context
    ): Cache = Cache(context.cacheDir, cacheSize)

    fun withLogsEnabled(logsEnabled: Boolean) = apply {
        this.logsEnabled = logsEnabled
    }

    fun withDebugTimeouts(debugTimeouts: Boolean) = apply {
        this.debugTimeouts = debugTimeouts
    }

    /**
     * Each call builds a fresh client from the current settings, so setter calls made afterwards
     * don't change a client that was already built.
     */
    fun build() = createOkHttpClient()

    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .defaultTimeouts(debugTimeouts)
            .apply {
                // The TLS extension is applied only on devices below API 21 (Lollipop).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    enableSupportForNewerTLS()
                }
                if (logsEnabled) {
                    addLoggingInterceptors()
                }

                // A null cache leaves the client without an HTTP response cache, whether withCache
                // was never called or was given null.
                cache?.let {
                    cache(it)
                }
                // Application interceptors run in the order they are added, so a request passes
                // through these four in this sequence before it goes out.
                userAgentInterceptor?.let {
                    addInterceptor(it)
                }
                deviceIdInterceptor?.let {
                    addInterceptor(it)
                }
                cookieInterceptor?.let {
                    addInterceptor(it)
                }
                sdkIdentifierInterceptor?.let {
                    addInterceptor(it)
                }
            }.build()
    }
}
