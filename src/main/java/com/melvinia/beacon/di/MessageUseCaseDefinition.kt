package com.melvinia.beacon.di

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.message.MessageFormLoader
import com.melvinia.beacon.internal.domain.message.SendMessageReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal class MessageUseCaseDefinition private constructor() :
    Function2<Scope, DefinitionParameters, SendMessageReducer> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): SendMessageReducer {
        // Explicit types make Koin resolve these by the declared class rather than relying on
        // constructor inference.
        val datastore: BeaconDatastore = p1.get()
        val messageFormLoader: MessageFormLoader = p1.get()
        // The third argument is inferred from the constructor signature, so its type alone selects
        // the definition.
        return SendMessageReducer(datastore, messageFormLoader, p1.get())
    }

    companion object {
        /**
         * Stateless, so a single instance is enough.
         */
        val instance: MessageUseCaseDefinition = MessageUseCaseDefinition()
    }
}
