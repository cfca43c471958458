/*
 * Koin definition function that builds a BeaconViewModel around the reducer registered as
 * SEND_MESSAGE_REDUCER.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.store.BeaconViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal class SendMessageViewModelDefinition private constructor() :
    Function2<Scope, DefinitionParameters, BeaconViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BeaconViewModel {
        return BeaconViewModel(scope.get(named(ReducerKey.SEND_MESSAGE_REDUCER.name)))
    }

    companion object {
        /**
         * The class holds no fields, so one shared instance is enough, but each invoke call still
         * constructs a fresh view model.
         */
        val instance: SendMessageViewModelDefinition = SendMessageViewModelDefinition()
    }
}
