package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.search.SearchReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal class SearchUseCaseDefinition private constructor() :
    Function2<Scope, DefinitionParameters, SearchReducer> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): SearchReducer {
        // Both arguments are resolved by inferred type, so each parameter type needs its own
        // unambiguous definition.
        return SearchReducer(p1.get(), p1.get())
    }

    companion object {
        /**
         * One stateless instance reused for every resolution.
         */
        val instance: SearchUseCaseDefinition = SearchUseCaseDefinition()
    }
}
