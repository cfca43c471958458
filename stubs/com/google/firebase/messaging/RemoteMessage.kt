// Stand-in for com.google.firebase.messaging.RemoteMessage from the outside library Firebase
// Messaging (com.google.firebase:firebase-messaging), which no registry here serves. A small
// stand-in: only the `data` map the app reads.
package com.google.firebase.messaging

import android.os.Bundle

/**
 * A received push message. Its data payload is every String extra of the delivered bundle except
 * the keys Firebase reserves for itself ("google.*", "gcm.*", "from", "collapse_key",
 * "message_type").
 */
class RemoteMessage(private val bundle: Bundle) {

    /**
     * Rebuilt on every read; the library builds the map once and keeps it.
     */
    val data: Map<String, String>
        get() = bundle.keySet()
            .filterNot { key -> isReservedKey(key) }
            .mapNotNull { key -> (bundle.get(key) as? String)?.let { key to it } }
            .toMap()

    private fun isReservedKey(key: String): Boolean =
        key.startsWith("google.") ||
                key.startsWith("gcm.") ||
                key == "from" ||
                key == "collapse_key" ||
                key == "message_type"
}
