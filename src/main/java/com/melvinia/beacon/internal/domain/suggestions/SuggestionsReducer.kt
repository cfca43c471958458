/*
 * Turns docs-home actions into view states: loading suggestions runs the repository on the IO
 * context and posts from the UI context, while an article link is posted at once with no
 * background work.
 */
package com.melvinia.beacon.internal.domain.suggestions

import com.melvinia.beacon.internal.store.ArticleAction
import com.melvinia.beacon.internal.store.BaseStore
import com.melvinia.beacon.internal.store.StoreAction
import com.melvinia.beacon.internal.store.SuggestionsState
import com.melvinia.beacon.internal.store.ViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The docs home: LoadSuggestions (re)loads the suggestions, OpenArticleLink hands a link
 * suggestion back to the screen to open outside the widget.
 */
internal class SuggestionsReducer(
    private val suggestionsRepository: SuggestionsRepository,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    override fun dispatch(action: StoreAction, previousState: ViewState) {
        // Any other action is ignored and posts no state.
        when (action) {
            is ArticleAction.LoadSuggestions -> loadSuggestions()
            is ArticleAction.OpenArticleLink -> postViewState(SuggestionsState.ExternalLink(action.url))
            else -> return
        }
    }

    private fun loadSuggestions() {
        GlobalScope.launch(uiContext) {
            // Empty is posted first, so the screen shows its loading state until the result
            // arrives.
            postViewState(ViewState.Empty)
            val state = withContext(ioContext) {
                try {
                    suggestionsRepository.loadSuggestions()
                } catch (exception: Throwable) {
                    ViewState.ErrorState(exception)
                }
            }
            postViewState(state)
        }
    }
}
