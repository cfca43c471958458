/*
 * Stamps each outgoing request with the datastore's install ID in the Beacon-Device-ID header,
 * then sends the rewritten request down the chain.
 */
package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds Device ID to all network calls
 */
class DeviceIdInterceptor(private val datastore: BeaconDatastore) : Interceptor {

    private val headerKey = "Beacon-Device-ID"

    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain == null) throw RuntimeException("Interceptor.chain is null")

        // header() replaces any existing value under this name rather than adding a second one.
        val request = chain.request()
            .newBuilder()
            .header(headerKey, datastore.installId)
            .build()

        return chain.proceed(request)!!
    }
}
