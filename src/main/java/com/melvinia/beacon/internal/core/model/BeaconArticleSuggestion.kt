package com.melvinia.beacon.internal.core.model

/**
 * One docs suggestion: type "article" carries an article (id, name, url), type "link" an outside
 * link (url, text).
 */
data class BeaconArticleSuggestion(
    val type: String = "",
    val suggestion: BeaconSuggestionArticle = BeaconSuggestionArticle()
) {
    /**
     * Any other type, including an empty one, is handled as an article.
     */
    val isLink: Boolean
        get() = type == "link"
}

data class BeaconSuggestionArticle(
    val id: String = "",
    val name: String = "",
    val url: String = "",
    val text: String = ""
)

data class BeaconArticlesSuggestionsApi(
    val items: List<BeaconArticleSuggestion> = emptyList()
)
