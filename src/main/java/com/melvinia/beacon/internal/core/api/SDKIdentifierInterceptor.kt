/*
 * Tags each request with fixed origin and release headers, then forwards it down the chain.
 */
package com.melvinia.beacon.internal.core.api

import okhttp3.Interceptor
import okhttp3.Response

class SDKIdentifierInterceptor() : Interceptor {

    companion object {
        private const val originHeaderKey = "Melvinia-Origin"
        private const val originHeaderValue = "Beacon-Android"
        private const val releaseHeaderKey = "Melvinia-Release"
    }

    override fun intercept(chain: Interceptor.Chain?): Response {
        // A null chain fails at once with a RuntimeException.
        if (chain == null) throw RuntimeException("Interceptor.chain is null")

        val request = chain.request()
            .newBuilder()
            .header(originHeaderKey, originHeaderValue)
            .header(releaseHeaderKey, "1.0.6")
            .build()

        return chain.proceed(request)
    }
}
