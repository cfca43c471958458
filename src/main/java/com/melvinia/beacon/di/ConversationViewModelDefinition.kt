/*
 * Koin factory function that yields a BeaconViewModel backed by the single-conversation reducer;
 * definition parameters are ignored.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.store.BeaconViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object ConversationViewModelDefinition : Function2<Scope, DefinitionParameters, BeaconViewModel> {
    /**
     * The reducer is found under CONVERSATION_REDUCER's name, which differs from the plural
     * conversations key.
     */
    override operator fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): BeaconViewModel = BeaconViewModel(
        scope.get(qualifier = named(ReducerKey.CONVERSATION_REDUCER.name))
    )
}
