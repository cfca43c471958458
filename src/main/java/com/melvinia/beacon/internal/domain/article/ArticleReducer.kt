package com.melvinia.beacon.internal.domain.article

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.store.ArticleViewState
import com.melvinia.beacon.internal.store.BaseStore
import com.melvinia.beacon.internal.store.BeaconAction
import com.melvinia.beacon.internal.store.StoreAction
import com.melvinia.beacon.internal.store.ViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

/**
 * Keeps the stack of articles opened on the article screen: each loaded article goes on top, a
 * dismissed one comes off, and a link to another article of the same docs opens that article on
 * the stack instead of leaving the widget.
 */
internal class ArticleReducer(
    private val repository: BeaconRepository,
    private val datastore: BeaconDatastore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    /**
     * Last element on top, as in the adapter. Every access is under this list's lock, because it
     * is changed on the IO context and from dispatch.
     */
    private val articles = mutableListOf<BeaconArticle>()

    override fun dispatch(action: StoreAction, previousState: ViewState) {
        when (action) {
            is BeaconAction.LoadArticleAction -> loadArticle(action.articleId)
            is BeaconAction.OpenLinkedArticleAction -> openLink(action.url, action.linkedArticleIds)
            is BeaconAction.ResetAction -> dismissTopArticle()
            else -> return
        }
    }

    /**
     * A link is followed inside the widget only when it points at an article of the same docs and
     * docs are on; anything else opens outside.
     */
    private fun openLink(url: String, linkedArticleIds: Map<String, String>) {
        // Only an exact URL key in the map counts as a link to an article of the docs.
        val linkedArticleId = linkedArticleIds[url]
        if (linkedArticleId != null && datastore.docsEnabled) {
            loadArticle(linkedArticleId)
        } else {
            postViewState(ArticleViewState.ExternalLinkState(url))
        }
    }

    /**
     * The screen has already removed the card, so nothing is posted; the stack only forgets it, so
     * a recreated screen shows the articles still open.
     */
    private fun dismissTopArticle() {
        synchronized(articles) {
            if (articles.isNotEmpty()) {
                articles.removeAt(articles.lastIndex)
            }
        }
    }

    private fun loadArticle(articleId: String) {
        GlobalScope.launch(uiContext) {
            // Posted before the fetch, so the screen shows loading while it runs.
            postViewState(ViewState.Empty)
            val state = withContext(ioContext) {
                try {
                    val article = repository.fetchArticle(articleId)
                    // The article is stacked only after a successful fetch. A failure leaves the
                    // stack as it was.
                    synchronized(articles) { articles.add(article) }
                    // A copy is posted, so later changes to the stack do not alter a state already
                    // delivered.
                    ArticleViewState.ArticlesLoaded(synchronized(articles) { articles.toList() })
                } catch (exception: HttpException) {
                    Timber.e(exception)
                    // The API answers 404 for an id it does not know.
                    if (exception.code() == 404) {
                        ArticleViewState.ArticleNotFoundState
                    } else {
                        ArticleViewState.ArticleErrorState(exception)
                    }
                } catch (exception: Throwable) {
                    // Any other failure, not only an HTTP one, becomes the generic error state.
                    Timber.e(exception)
                    ArticleViewState.ArticleErrorState(exception)
                }
            }
            postViewState(state)
        }
    }
}
