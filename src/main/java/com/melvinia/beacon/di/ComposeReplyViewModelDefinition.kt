/*
 * Koin factory function that yields a BeaconViewModel driven by the compose-reply reducer;
 * definition parameters are ignored.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.store.BeaconViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object ComposeReplyViewModelDefinition : Function2<Scope, DefinitionParameters, BeaconViewModel> {
    /**
     * Only the qualifier, COMPOSE_REPLY_REDUCER's name, sets this apart from the other view model
     * definitions here.
     */
    override operator fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): BeaconViewModel = BeaconViewModel(
        scope.get(qualifier = named(ReducerKey.COMPOSE_REPLY_REDUCER.name))
    )
}
