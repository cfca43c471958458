/*
 * Koin definition that builds a SendMessageUseCase; createConversation also comes through get(),
 * so its type needs a binding.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.message.SendMessageUseCase
import org.koin.core.definition.Definition

internal val CreateMessageService: Definition<SendMessageUseCase> = {
    SendMessageUseCase(
        datastore = get(),
        createConversation = get(),
        attachmentUploader = get()
    )
}
