/*
 * Stores a session id and a visit value in private shared preferences and builds two read-only
 * views from them: an initialized flag and one combined cookie string. Writes to the initialized
 * and cookie properties are discarded, so only sessionId and visit can change what is stored.
 */
package com.melvinia.beacon.internal.common.cookies

import android.content.Context
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import com.melvinia.beacon.internal.core.extensions.getStringOrEmpty

internal class CookieDatastoreImpl(
    context: Context
) : CookieDatastore {
    private val prefsName = "com.melvinia.beacon.cookie_prefs"
    private val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val sessionIdKey = "com.melvinia.beacon.DOCS_SESSION_ID"
    private val visitKey = "com.melvinia.beacon.DOCS_VISIT"

    override var initialized: Boolean
        get() {
            // True once either stored value is non-empty, so one stored cookie is enough.
            return visit.isNotEmpty() || sessionId.isNotEmpty()
        }
        set(value) {
        }

    override var cookie: String
        get() {
            // Joins both stored values in a fixed order, session id first, using whatever the two
            // getters return.
            return "beacon_docs_session_id=$sessionId;beacon_docs_visit=$visit"
        }
        set(value) {
        }

    override var sessionId: String
        get() {
            return prefs.getStringOrEmpty(sessionIdKey)
        }
        set(value) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the getter returns the new value immediately.
            prefs
                .edit()
                .putString(sessionIdKey, value)
                .apply()
        }

    override var visit: String
        get() {
            return prefs.getStringOrEmpty(visitKey)
        }
        set(value) {
            prefs
                .edit()
                .putString(visitKey, value)
                .apply()
        }
}
