package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.conversations.data.ConversationsCache

/**
 * The cache takes the repository through injection, so ConversationsRepository must be bound.
 */
internal val CreateConversationsFacade: BeaconFactory<ConversationsCache> = {
    ConversationsCache(
        datastore = get(),
        conversationsRepository = get()
    )
}
