package com.melvinia.beacon.internal.store

/**
 * The article screen's actions.
 */
internal sealed class BeaconAction : StoreAction {
    /**
     * The top article was dismissed from the stack.
     */
    object ResetAction : BeaconAction()

    /**
     * A link in an article was followed; linkedArticleIds maps the article's links to the ids of
     * the articles of the same docs they point at.
     */
    data class OpenLinkedArticleAction(
        val url: String,
        val linkedArticleIds: Map<String, String>
    ) : BeaconAction()

    data class LoadArticleAction(val articleId: String) : BeaconAction()
}
