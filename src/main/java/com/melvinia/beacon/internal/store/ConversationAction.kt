package com.melvinia.beacon.internal.store

/**
 * The conversation screen's actions; its attachments are opened with the AttachmentAction thread
 * actions.
 */
internal sealed class ConversationAction : StoreAction {
    /**
     * Load the conversation from its first page of threads, also after a reply was sent.
     */
    data class LoadThreads(val conversationId: String) : ConversationAction()

    /**
     * page is the page of threads to fetch after the first one that LoadThreads loaded.
     */
    data class LoadMoreThreads(val conversationId: String, val page: Int) : ConversationAction()
}
