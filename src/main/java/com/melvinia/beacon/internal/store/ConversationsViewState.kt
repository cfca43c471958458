package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconConversationPreview

/**
 * conversationLeft: more pages can be loaded. conversationWithAgent: the contact button is hidden,
 * since no new message can be sent from here.
 */
internal sealed class ConversationsViewState : ViewState {
    data class ConversationsLoaded(
        val conversations: List<BeaconConversationPreview>,
        val conversationLeft: Boolean,
        val conversationWithAgent: Boolean
    ) : ConversationsViewState()

    data class NoConversations(val conversationWithAgent: Boolean) : ConversationsViewState()

    data class MoreConversationsLoaded(
        val conversations: List<BeaconConversationPreview>,
        val conversationLeft: Boolean
    ) : ConversationsViewState()

    /**
     * The visitor has no email yet, so the list cannot be asked for.
     */
    object AskForEmail : ConversationsViewState()

    object MissingEmail : ConversationsViewState()

    object InvalidEmail : ConversationsViewState()
}
