/*
 * Koin factory function that builds a ConversationsInteractor from a conversations repository and
 * a cache, both resolved by type.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.conversations.ConversationsInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConversationsInteractorDefinition : Function2<Scope, DefinitionParameters, ConversationsInteractor> {
    /**
     * Named arguments pin each resolved value to its constructor slot, so reordering the
     * constructor is harmless.
     */
    override operator fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ConversationsInteractor = ConversationsInteractor(conversationsRepo = scope.get(), cache = scope.get())
}
