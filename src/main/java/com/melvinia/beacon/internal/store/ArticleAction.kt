package com.melvinia.beacon.internal.store

/**
 * NoAction is the branch to take when an article event needs no follow-up.
 */
internal sealed class ArticleAction : StoreAction {
    data class OpenArticleLink(val url: String) : ArticleAction()

    object NoAction : ArticleAction()
}
