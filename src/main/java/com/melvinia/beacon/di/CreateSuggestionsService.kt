package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.suggestions.SuggestionsRepository
import org.koin.core.definition.Definition

/**
 * Needs both the datastore and the repository bound in the graph.
 */
internal val CreateSuggestionsService: Definition<SuggestionsRepository> = {
    SuggestionsRepository(
        datastore = get(),
        repository = get()
    )
}
