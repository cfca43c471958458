package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField

/**
 * The contact form as typed: uris are the picked attachments (kept in a saved draft), while
 * attachmentIds are the ids the upload returned, filled in just before the conversation is
 * created. threadSources names where the message comes from, sent along with it.
 */
data class ConversationDraft(
    val name: String = "",
    val subject: String = "",
    val message: String = "",
    val email: String = "",
    val customFieldValues: Map<BeaconCustomField, BeaconCustomFieldValue?> = emptyMap(),
    val uris: List<String> = emptyList(),
    var attachmentIds: List<String> = emptyList(),
    val threadSources: List<String> = emptyList()
)
