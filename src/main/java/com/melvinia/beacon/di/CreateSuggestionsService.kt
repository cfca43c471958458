package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.suggestions.SuggestionsRepository

/**
 * Needs both the datastore and the repository bound in the graph.
 */
internal val CreateSuggestionsService: BeaconFactory<SuggestionsRepository> = {
    SuggestionsRepository(
        datastore = get(),
        repository = get()
    )
}
