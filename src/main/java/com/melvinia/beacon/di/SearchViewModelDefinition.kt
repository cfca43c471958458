/*
 * Koin definition function that builds a BeaconViewModel around the reducer registered as
 * SEARCH_REDUCER.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.store.BeaconViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal class SearchViewModelDefinition private constructor() :
    Function2<Scope, DefinitionParameters, BeaconViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BeaconViewModel {
        // The view model type matches the other definitions, and only this qualifier decides which
        // reducer it drives.
        return BeaconViewModel(scope.get(named(ReducerKey.SEARCH_REDUCER.name)))
    }

    companion object {
        val instance: SearchViewModelDefinition = SearchViewModelDefinition()
    }
}
