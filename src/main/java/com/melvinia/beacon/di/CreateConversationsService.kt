package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.conversations.data.ConversationsRepository

/**
 * Builds a repository each time the factory runs; both dependencies must be bound elsewhere.
 */
internal val CreateConversationsService: BeaconFactory<ConversationsRepository> = {
    ConversationsRepository(
        datastore = get(),
        conversationsDatastore = get()
    )
}
