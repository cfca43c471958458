package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.model.SuggestedArticle
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Reads and writes every SuggestedArticle variant through its JSON form {id, url, title}: an id
 * gives SuggestedArticleWithId, a url with a title SuggestedArticleWithUrl, anything else stays
 * SuggestedArticleJson.
 */
internal class SuggestedArticleAdapter {

    @FromJson
    fun fromJson(json: SuggestedArticle.SuggestedArticleJson): SuggestedArticle {
        val id = json.id
        val url = json.url
        val title = json.title
        return when {
            // An id wins even when a url and a title are also present.
            !id.isNullOrBlank() -> SuggestedArticle.SuggestedArticleWithId(id)
            // A url without a title, or a title without a url, stays in the raw JSON form.
            !url.isNullOrBlank() && !title.isNullOrBlank() -> SuggestedArticle.SuggestedArticleWithUrl(title, url)
            else -> json
        }
    }

    @ToJson
    fun toJson(article: SuggestedArticle): SuggestedArticle.SuggestedArticleJson {
        // Each variant writes only the fields it came from, so reading it back gives the same
        // variant.
        return when (article) {
            is SuggestedArticle.SuggestedArticleJson -> article
            is SuggestedArticle.SuggestedArticleWithId -> SuggestedArticle.SuggestedArticleJson(id = article.id)
            is SuggestedArticle.SuggestedArticleWithUrl -> SuggestedArticle.SuggestedArticleJson(url = article.url, title = article.title)
        }
    }
}
