/*
 * Represents a suggested article identified either by title and URL or by id alone, and each
 * variant reports through isValid whether its fields can be used.
 */
package com.melvinia.beacon.model

sealed class SuggestedArticle {

  data class SuggestedArticleJson(
    val id: String? = null,
    val url: String? = null,
    val title: String? = null
  ) : SuggestedArticle() {
    override fun isValid(): Boolean {
      return false
    }
  }

  data class SuggestedArticleWithUrl(
    val title: String,
    val url: String
  ) : SuggestedArticle() {
    override fun isValid(): Boolean {
      // Both fields must contain non-whitespace text.
      return title.isNotBlank() && url.isNotBlank()
    }
  }

  data class SuggestedArticleWithId(
    val id: String
  ) : SuggestedArticle() {
    override fun isValid(): Boolean {
      return id.isNotBlank()
    }
  }

  abstract fun isValid(): Boolean
}
