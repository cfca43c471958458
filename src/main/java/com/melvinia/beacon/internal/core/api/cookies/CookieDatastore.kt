/*
 * Exposes mutable cookie, visit and session strings plus an initialized flag.
 */
package com.melvinia.beacon.internal.core.api.cookies

interface CookieDatastore {
    var initialized: Boolean
    var cookie: String
    var visit: String
    var sessionId: String
}
