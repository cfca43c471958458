package com.melvinia.beacon.internal.store

/**
 * LoadSuggestions (re)loads the docs home's suggestions.
 */
internal sealed class ArticleAction : StoreAction {
    data class OpenArticleLink(val url: String) : ArticleAction()

    object LoadSuggestions : ArticleAction()
}
