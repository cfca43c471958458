package com.melvinia.beacon.di

import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.internal.domain.article.ArticleReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal class ArticleUseCaseDefinition private constructor() :
    Function2<Scope, DefinitionParameters, ArticleReducer> {
    override fun invoke(p1: Scope, p2: DefinitionParameters): ArticleReducer {
        // Typed local pins resolution to BeaconRepository; the second argument relies on
        // inference from the constructor.
        val attachmentRepository: BeaconRepository = p1.get()
        return ArticleReducer(attachmentRepository, p1.get())
    }

    companion object {
        /**
         * One stateless instance reused everywhere.
         */
        val instance: ArticleUseCaseDefinition = ArticleUseCaseDefinition()
    }
}
