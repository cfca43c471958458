/*
 * Koin definition that builds a ConversationsRepository; both get() calls need their types bound
 * when it runs.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.conversations.data.ConversationsRepository
import org.koin.core.definition.Definition

internal val CreateConversationsService: Definition<ConversationsRepository> = {
    ConversationsRepository(
        datastore = get(),
        localSource = get()
    )
}
