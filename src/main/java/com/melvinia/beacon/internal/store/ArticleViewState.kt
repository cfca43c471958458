package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconArticle

internal sealed class ArticleViewState : ViewState {
    data class ExternalLinkState(val url: String) : ArticleViewState()

    data class ArticleErrorState(val throwable: Throwable) : ArticleViewState()

    /**
     * The whole stack of opened articles, the last one on top.
     */
    data class ArticlesLoaded(val articles: List<BeaconArticle>) : ArticleViewState()

    /**
     * Unlike ArticleErrorState, this state carries no throwable.
     */
    object ArticleNotFoundState : ArticleViewState()
}
