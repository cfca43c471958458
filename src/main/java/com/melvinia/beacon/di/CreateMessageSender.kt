/*
 * Koin definition that builds a CreateConversationUseCase from four resolved dependencies; any
 * missing binding makes resolution throw.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.message.CreateConversationUseCase
import org.koin.core.definition.Definition

internal val CreateMessageSender: Definition<CreateConversationUseCase> = {
    CreateConversationUseCase(
        apiClient = get(),
        pushSubscriptionDelegate = get(),
        datastore = get(),
        tracker = get()
    )
}
