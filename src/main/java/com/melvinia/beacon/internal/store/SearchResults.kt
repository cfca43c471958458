package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconArticleSearch

internal sealed class SearchResults : ViewState {
    /**
     * The first page of a search; messageFabVisible tells whether the contact button is offered.
     */
    data class ArticlesLoaded(
        val articles: List<BeaconArticleSearch>,
        val hasMore: Boolean,
        val messageFabVisible: Boolean
    ) : SearchResults()

    /**
     * A later page, added after the articles already listed. messageFabVisible comes only with the
     * first page.
     */
    data class ArticlesAppended(
        val articles: List<BeaconArticleSearch>,
        val hasMore: Boolean
    ) : SearchResults()

    data class EmptyResults(val messageFabVisible: Boolean) : SearchResults()
}
