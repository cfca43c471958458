package com.melvinia.beacon.internal.model

/**
 * A file attached to a conversation thread, downloaded by its id.
 */
data class BeaconAttachment(
    val id: String = "",
    val createdAt: String = "",
    val mimeType: String = "",
    val filename: String = ""
)
