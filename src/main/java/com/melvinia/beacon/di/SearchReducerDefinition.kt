/*
 * Koin definition function that builds a SearchReducer from two dependencies resolved from the
 * calling scope.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.search.SearchReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class SearchReducerDefinition private constructor() :
    Function2<Scope, DefinitionParameters, SearchReducer> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SearchReducer {
        // Each argument is looked up by its declared type, with no qualifier.
        return SearchReducer(scope.get(), scope.get())
    }

    companion object {
        val instance: SearchReducerDefinition = SearchReducerDefinition()
    }
}
