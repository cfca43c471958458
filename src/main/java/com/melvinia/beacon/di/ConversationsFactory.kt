/*
 * Koin factory definition that builds a ConversationsLocalSource from the BeaconDatastore and
 * BeaconRepository resolved in the calling scope, ignoring lookup parameters. BeaconModule
 * registers its shared instance.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.internal.domain.conversations.data.ConversationsLocalSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class ConversationsFactory : (Scope, DefinitionParameters) -> ConversationsLocalSource {
    
    companion object {
        val instance = ConversationsFactory()
    }

    /**
     * Throws at resolution time if BeaconDatastore or BeaconRepository has no definition.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): ConversationsLocalSource {
        // Both dependencies are looked up again on every invocation, because the definition is
        // registered as a factory.
        return ConversationsLocalSource(
            scope.get<BeaconDatastore>(),
            scope.get<BeaconRepository>()
        )
    }
}
