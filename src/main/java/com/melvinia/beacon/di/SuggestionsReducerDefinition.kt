/*
 * Koin definition function that builds a SuggestionsReducer from one dependency resolved by type.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.suggestions.SuggestionsReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The private constructor leaves the companion instance as the only way to get this function.
 */
internal class SuggestionsReducerDefinition private constructor() :
    Function2<Scope, DefinitionParameters, SuggestionsReducer> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SuggestionsReducer {
        return SuggestionsReducer(scope.get())
    }

    companion object {
        val instance: SuggestionsReducerDefinition = SuggestionsReducerDefinition()
    }
}
