package com.melvinia.beacon.internal.core.model

/**
 * A docs article. linkedArticleIds maps the URL of each link in text that points to another
 * article of the same docs site to that article's id.
 */
data class BeaconArticle(
    val id: String = "",
    val name: String = "",
    val text: String = "",
    val url: String = "",
    val updatedAt: String = "",
    val related: List<BeaconSuggestionArticle> = emptyList(),
    val linkedArticleIds: Map<String, String> = emptyMap()
)
