/*
 * Koin factory function that builds a ConversationInteractor from a repository, an attachment
 * dispatcher and storage pulled from the scope.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.conversation.ConversationInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object ConversationInteractorDefinition : Function2<Scope, DefinitionParameters, ConversationInteractor> {
    /**
     * Repository and storage resolve by type, while the dispatcher is requested under the string
     * qualifier ATTACHMENT_REDUCER's name and matches only a definition registered with it.
     */
    override operator fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ConversationInteractor = ConversationInteractor(
        repository = scope.get(),
        attachmentDispatcher = scope.get(qualifier = named(ReducerKey.ATTACHMENT_REDUCER.name)),
        storage = scope.get()
    )
}
