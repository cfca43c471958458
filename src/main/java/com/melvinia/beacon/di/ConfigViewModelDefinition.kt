/*
 * Koin definition function that builds a BeaconViewModel around the reducer registered as
 * CONFIG_REDUCER.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.store.BeaconViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal class ConfigViewModelDefinition private constructor() :
    Function2<Scope, DefinitionParameters, BeaconViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BeaconViewModel {
        // The qualifier is the enum name string, so the reducer must be registered under that
        // exact name.
        return BeaconViewModel(scope.get(named(ReducerKey.CONFIG_REDUCER.name)))
    }

    companion object {
        val instance: ConfigViewModelDefinition = ConfigViewModelDefinition()
    }
}
