package com.melvinia.beacon.internal.core.model

/**
 * A Beacon push notification about a new reply in a conversation.
 */
data class BeaconNotification(
    val title: String = "",
    val body: String = "",
    val conversationId: String = ""
) {

    companion object {
        /**
         * These keys must match the push payload exactly; a renamed key reads as empty.
         */
        private const val KEY_TITLE = "twi_title"
        private const val KEY_BODY = "twi_body"
        private const val KEY_CONVERSATION_ID = "conversationId"

        /**
         * Reads the push payload; a missing key gives an empty value.
         */
        fun from(data: Map<String, String>): BeaconNotification {
            return BeaconNotification(
                title = data[KEY_TITLE].orEmpty(),
                body = data[KEY_BODY].orEmpty(),
                conversationId = data[KEY_CONVERSATION_ID].orEmpty()
            )
        }
    }
}
