/*
 * Koin factory function that builds a ConfigInteractor from a use case and a datastore, both taken
 * from the scope.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.config.ConfigInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConfigInteractorDefinition : Function2<Scope, DefinitionParameters, ConfigInteractor> {
    /**
     * Both arguments are resolved by their parameter types alone, so each type needs a matching
     * definition.
     */
    override operator fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ConfigInteractor = ConfigInteractor(
        useCase = scope.get(),
        datastore = scope.get()
    )
}
