package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.suggestions.SuggestionsReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal class SuggestionsUseCaseDefinition private constructor() :
    Function2<Scope, DefinitionParameters, SuggestionsReducer> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): SuggestionsReducer {
        // The sole argument is resolved by type alone, so exactly one matching unqualified
        // definition must exist in the scope.
        return SuggestionsReducer(p1.get())
    }

    companion object {
        /**
         * Stateless, so one shared instance serves every resolution.
         */
        val instance: SuggestionsUseCaseDefinition = SuggestionsUseCaseDefinition()
    }
}
