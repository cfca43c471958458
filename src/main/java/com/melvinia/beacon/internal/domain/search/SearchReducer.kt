package com.melvinia.beacon.internal.domain.search

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.internal.store.BaseStore
import com.melvinia.beacon.internal.store.SearchRequests
import com.melvinia.beacon.internal.store.SearchResults
import com.melvinia.beacon.internal.store.StoreAction
import com.melvinia.beacon.internal.store.ViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Searches the docs through the API: a new query loads its first page, and load-more requests
 * append the following pages while the API reports more.
 */
internal class SearchReducer(
    private val repository: BeaconRepository,
    private val datastore: BeaconDatastore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    /**
     * Actions of other screens are ignored.
     */
    override fun dispatch(action: StoreAction, previousState: ViewState) {
        when (action) {
            is SearchRequests.SearchRequest -> search(action.query)
            is SearchRequests.LoadMoreRequest -> loadMore(action.query, action.page)
            else -> return
        }
    }

    /**
     * The first page replaces whatever was shown: Empty is posted while it loads, and a failure
     * becomes a full error state whose retry searches again.
     */
    private fun search(query: String) {
        GlobalScope.launch(uiContext) {
            postViewState(ViewState.Empty)
            val state = withContext(ioContext) {
                try {
                    // This is always page 1, since a new query never continues the paging of the
                    // previous one.
                    val result = repository.searchArticles(query, FIRST_PAGE)
                    // The contact button is only offered when messages can be sent.
                    val messageFabVisible = datastore.messagingEnabled
                    // No results gets its own state, carrying the contact button flag, since the
                    // screen then has no list.
                    if (result.items.isEmpty()) {
                        SearchResults.EmptyResults(messageFabVisible)
                    } else {
                        SearchResults.ArticlesLoaded(
                            articles = result.items,
                            hasMore = FIRST_PAGE < result.paging.pages,
                            messageFabVisible = messageFabVisible
                        )
                    }
                } catch (exception: Throwable) {
                    ViewState.ErrorState(exception)
                }
            }
            postViewState(state)
        }
    }

    /**
     * A failed page keeps the results shown: ThrowableError only tells the screen to stop its
     * loading row so the page can be asked for again.
     */
    private fun loadMore(query: String, page: Int) {
        GlobalScope.launch(uiContext) {
            // Unlike search, nothing is posted before the request, so the rows shown stay in
            // place.
            val state = withContext(ioContext) {
                try {
                    val result = repository.searchArticles(query, page)
                    // Only the new page's articles are carried. The screen appends them to those
                    // already shown.
                    SearchResults.ArticlesAppended(
                        articles = result.items,
                        hasMore = page < result.paging.pages
                    )
                } catch (exception: Throwable) {
                    ViewState.ThrowableError(exception)
                }
            }
            postViewState(state)
        }
    }

    companion object {
        private const val FIRST_PAGE = 1
    }
}
