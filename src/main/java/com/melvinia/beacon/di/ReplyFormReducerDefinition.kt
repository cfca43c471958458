package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.conversation.reply.ReplyFormReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds the reply form reducer; its three dependencies are all resolved by
 * type without qualifiers.
 */
internal object ReplyFormReducerDefinition : Function2<Scope, DefinitionParameters, ReplyFormReducer> {
    /**
     * Named arguments keep each resolved dependency tied to its parameter even if the constructor
     * order changes.
     */
    override operator fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ReplyFormReducer = ReplyFormReducer(
        sendReplyUseCase = scope.get(),
        datastore = scope.get(),
        draftsProvider = scope.get()
    )
}
