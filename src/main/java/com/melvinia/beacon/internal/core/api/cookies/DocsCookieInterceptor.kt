/*
 * Sends the stored cookie string as the Cookie header once the datastore reports it is
 * initialized; before that, requests pass through unchanged.
 */
package com.melvinia.beacon.internal.core.api.cookies

import okhttp3.Interceptor
import okhttp3.Response

class DocsCookieInterceptor(
    private val cookieDatastore: CookieDatastore
) : Interceptor {

    private val cookieKey = "Cookie"

    override fun intercept(chain: Interceptor.Chain?): Response {
        if (chain == null) throw RuntimeException("Interceptor.chain is null")

        val originalRequest = chain.request()

        // The flag is read on every request, so the header starts being sent without rebuilding
        // the client.
        return if (cookieDatastore.initialized) {
            chain.proceed(
                originalRequest.newBuilder()
                    .header(cookieKey, cookieDatastore.cookie)
                    .build()
            )!!
        } else {
            chain.proceed(originalRequest)
        }
    }
}
