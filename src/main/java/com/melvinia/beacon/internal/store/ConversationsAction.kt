package com.melvinia.beacon.internal.store

internal sealed class ConversationsAction : StoreAction {
    /**
     * Load the list from its first page.
     */
    object ConversationsScreen : ConversationsAction()

    /**
     * page is the next page to fetch after the first.
     */
    data class MoreConversationsScreen(val page: Int) : ConversationsAction()
}
