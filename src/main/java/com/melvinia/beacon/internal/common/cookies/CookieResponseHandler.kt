package com.melvinia.beacon.internal.common.cookies

import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import okhttp3.Response

internal class CookieResponseHandler(private val datastore: CookieDatastore) {

    fun storeSessionCookies(response: Response) {
        val cookies = response.headers("Set-Cookie")
        for (cookie in cookies) {
            // Keeps only the name=value part before the first attribute, split at the first "=" so
            // a value may hold "=" itself; a cookie with no "=" has no value and is skipped.
            val keyValue = cookie.split(";")[0].split("=", limit = 2)
            val name = keyValue[0]
            val value = keyValue.getOrNull(1) ?: continue

            // Other cookies in the response are ignored.
            if (name == COOKIE_SESSION_ID) {
                datastore.sessionId = value
            }

            if (name == COOKIE_VISIT) {
                datastore.visit = value
            }
        }
    }

    companion object {
        private const val COOKIE_SESSION_ID = "beacon_docs_session_id"
        private const val COOKIE_VISIT = "beacon_docs_visit"
    }
}
