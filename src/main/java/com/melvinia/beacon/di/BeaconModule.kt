/*
 * Fills a Koin module with eleven factory definitions, each bound to one type. Invoking the shared
 * instance with a Module does the registration. Factories run at each lookup, so definitions can
 * depend on one another whatever order they are declared in. Each lookup also builds a fresh
 * object graph.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.apiadapter.AttachmentUploader
import com.melvinia.beacon.apiadapter.AttachmentResolver
import com.melvinia.beacon.internal.domain.config.ConfigStatusResolver
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyRepository
import com.melvinia.beacon.internal.domain.conversations.data.ConversationsCache
import com.melvinia.beacon.internal.domain.conversations.data.ConversationsLocalSource
import com.melvinia.beacon.internal.domain.conversations.data.ConversationsRepository
import com.melvinia.beacon.internal.domain.message.CreateConversationUseCase
import com.melvinia.beacon.internal.domain.message.MessageFormLoader
import com.melvinia.beacon.internal.domain.message.SendMessageUseCase
import com.melvinia.beacon.internal.domain.suggestions.SuggestionsRepository
import org.koin.core.module.Module

/**
 * As a (Module) -> Unit, the singleton can be passed where Koin expects a module declaration
 * block.
 */
internal class BeaconModule : (Module) -> Unit {

    companion object {
        val instance = BeaconModule()
    }

    override fun invoke(module: Module) {
        // Delegates so the same registration can also be run by calling declareDefinitions
        // directly.
        this.declareDefinitions(module)
    }

    // Registers every definition of this module as a Koin factory.
    fun declareDefinitions(module: Module) {
        module.factory<ConfigStatusResolver>(definition = CreateConfigService)
        module.factory<SuggestionsRepository>(definition = CreateSuggestionsService)
        module.factory<MessageFormLoader>(definition = CreateMessageComposer)
        module.factory<SendMessageUseCase>(definition = CreateMessageService)
        module.factory<CreateConversationUseCase>(definition = CreateMessageSender)
        // ReplyFactory resolves AttachmentUploader through this definition, so each
        // ReplyRepository gets its own uploader built by ApiAdapterFactory.
        module.factory<AttachmentUploader>(definition = ApiAdapterFactory.instance)
        module.factory<AttachmentResolver>(definition = AttachmentResolverFactory.instance)
        module.factory<ReplyRepository>(definition = ReplyFactory.instance)
        // ConversationsFactory also needs BeaconDatastore and BeaconRepository, which this module
        // does not register; another loaded module must supply them.
        module.factory<ConversationsLocalSource>(definition = ConversationsFactory.instance)
        module.factory<ConversationsRepository>(definition = CreateConversationsService)
        module.factory<ConversationsCache>(definition = CreateConversationsFacade)
    }
}
