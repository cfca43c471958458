package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconConversationPreview

/**
 * hasMore: more pages can be loaded. hideContactButton: the contact button is hidden,
 * since no new message can be sent from here.
 */
internal sealed class ConversationsViewState : ViewState {
    data class ConversationsLoaded(
        val conversations: List<BeaconConversationPreview>,
        val hasMore: Boolean,
        val hideContactButton: Boolean
    ) : ConversationsViewState()

    /**
     * The first page came back empty; hideContactButton applies as in ConversationsLoaded.
     */
    data class NoConversations(val hideContactButton: Boolean) : ConversationsViewState()

    /**
     * A later page, added after the conversations already shown.
     */
    data class MoreConversationsLoaded(
        val conversations: List<BeaconConversationPreview>,
        val hasMore: Boolean
    ) : ConversationsViewState()

    /**
     * The visitor has no email yet, so the list cannot be asked for.
     */
    object AskForEmail : ConversationsViewState()

    object MissingEmail : ConversationsViewState()

    object InvalidEmail : ConversationsViewState()
}
