package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

/**
 * Request body that creates a conversation; attachmentIds are the ids returned by the uploads.
 */
data class BeaconConversationBody(
    val email: String = "",
    val message: String = "",
    val threadSources: List<String> = emptyList(),
    val customFields: List<BeaconCustomFieldValue> = emptyList(),
    val attachmentIds: List<String> = emptyList(),
    val events: List<TimelineEventApi> = emptyList(),
    val name: String = "",
    val subject: String = ""
)

/**
 * Request body of a reply to a conversation.
 */
data class BeaconConversationReplyBody(
    val body: String = "",
    val attachmentIds: List<String> = emptyList()
)

/**
 * The token as the API returns it, empty when none is given.
 */
data class TokenApi(
    val token: String = ""
)
