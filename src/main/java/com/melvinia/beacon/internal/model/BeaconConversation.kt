/*
 * Models of the conversations API: list rows with their paging, a conversation count, and one
 * conversation with its first page of threads; every property has a default, so each class can be
 * built without arguments.
 */
package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.core.model.BeaconPaging

/**
 * One row of the conversations list.
 */
data class BeaconConversationPreview(
    val id: String = "",
    val threadCount: Int = 0,
    val subject: String = "",
    val firstThread: BeaconThreadPreview = BeaconThreadPreview(),
    val lastThread: BeaconThreadPreview = BeaconThreadPreview(),
    val participants: List<BeaconAgent> = emptyList()
)

/**
 * createdBy may be null, in which case the preview has no known author.
 */
data class BeaconThreadPreview(
    val preview: String = "",
    val createdAt: String = "",
    val createdBy: BeaconThreadCreator? = null
)

/**
 * ConversationsRepository compares paging.pages with the requested page number to decide whether
 * more pages follow.
 */
data class BeaconConversationsApi(
    val items: List<BeaconConversationPreview> = emptyList(),
    val paging: BeaconPaging = BeaconPaging()
)

data class BeaconConversationsCountApi(
    val count: Int = 0
)

/**
 * One conversation with its first page of threads.
 */
data class BeaconConversation(
    val id: String = "",
    val subject: String = "",
    val participants: List<BeaconAgent> = emptyList(),
    val threads: BeaconConversationThreadsApi = BeaconConversationThreadsApi()
)

/**
 * This paging counts the conversation's threads, not the conversation list.
 */
data class BeaconConversationThreadsApi(
    val items: List<BeaconConversationThread> = emptyList(),
    val paging: BeaconPaging = BeaconPaging()
)
