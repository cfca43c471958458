/*
 * Koin definition that builds a ConversationsCache from a datastore and repository resolved from
 * the container.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.conversations.data.ConversationsCache
import org.koin.core.definition.Definition

internal val CreateConversationsFacade: Definition<ConversationsCache> = {
    ConversationsCache(
        datastore = get(),
        conversationsRepository = get()
    )
}
