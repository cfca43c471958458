/*
 * Koin definition that builds an ArticleReducer, resolving both constructor arguments by type from
 * the scope and ignoring the definition parameters; the private constructor leaves instance as the
 * single object.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.article.ArticleReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class ArticleReducerDefinition private constructor() :
    Function2<Scope, DefinitionParameters, ArticleReducer> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ArticleReducer {
        return ArticleReducer(scope.get(), scope.get())
    }

    companion object {
        val instance: ArticleReducerDefinition = ArticleReducerDefinition()
    }
}
