/*
 * Koin definition function that builds a BeaconViewModel around the reducer registered as
 * SUGGESTIONS_REDUCER.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.store.BeaconViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal class SuggestionsViewModelDefinition private constructor() :
    Function2<Scope, DefinitionParameters, BeaconViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BeaconViewModel {
        // If no reducer is bound under this name, Koin's get throws rather than returning null.
        return BeaconViewModel(scope.get(named(ReducerKey.SUGGESTIONS_REDUCER.name)))
    }

    companion object {
        val instance: SuggestionsViewModelDefinition = SuggestionsViewModelDefinition()
    }
}
