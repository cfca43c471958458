package com.melvinia.beacon.internal.domain.conversation

import com.melvinia.beacon.apiadapter.AttachmentDispatcher
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.BaseStore
import com.melvinia.beacon.internal.store.ConversationAction
import com.melvinia.beacon.internal.store.ConversationViewState
import com.melvinia.beacon.internal.store.StoreAction
import com.melvinia.beacon.internal.store.ViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * One conversation: its threads page by page, and its attachments, which are downloaded through
 * the attachment dispatcher and reported as DownloadState view states.
 */
internal class ConversationInteractor(
    private val repository: BeaconRepository,
    private val attachmentDispatcher: AttachmentDispatcher,
    private val storage: BeaconDraftsProvider,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    override fun dispatch(action: StoreAction, previousState: ViewState) {
        when (action) {
            is ConversationAction.LoadThreads -> loadThreads(action.conversationId)
            is ConversationAction.LoadMoreThreads -> loadMore(action.conversationId, action.page)
            is AttachmentAction.DownloadThreadAttachment,
            is AttachmentAction.OpenThreadAttachment -> {
                // Download progress arrives from the download's own thread, hence postViewState.
                attachmentDispatcher.dispatch(action) { state, _ -> postViewState(state) }
            }
            else -> return
        }
    }

    /**
     * Empty is posted while the first page loads; a failure becomes a full error state whose
     * retry loads the conversation again.
     */
    private fun loadThreads(conversationId: String) {
        GlobalScope.launch(uiContext) {
            postViewState(ViewState.Empty)
            val state = withContext(ioContext) {
                try {
                    // The conversation is fetched for its subject before the first page. Either
                    // call failing, or the draft lookup, gives a single ErrorState.
                    val conversation = repository.fetchConversation(conversationId)
                    val threads = repository.fetchConversationThreads(conversationId, FIRST_PAGE)
                    // pages is the page count: with 3 pages, page 1 has more.
                    ConversationViewState.ThreadsLoaded(
                        subject = conversation.subject,
                        threads = threads.items.map { it.toThreadUI() },
                        hasMore = FIRST_PAGE < threads.paging.pages,
                        hasDraft = storage.conversationHasDraft(conversationId)
                    )
                } catch (exception: Throwable) {
                    ViewState.ErrorState(exception)
                }
            }
            postViewState(state)
        }
    }

    /**
     * LoadingMore is set at once (not posted), so the screen adds its loading row before the page
     * arrives; a failed page leaves the threads as they are.
     */
    private fun loadMore(conversationId: String, page: Int) {
        GlobalScope.launch(uiContext) {
            // Setting value directly needs the main thread, which uiContext is by default.
            viewStateLiveData.value = ViewState.LoadingMore
            val state = withContext(ioContext) {
                try {
                    val threads = repository.fetchConversationThreads(conversationId, page)
                    // With 3 pages, loading page 3 gives hasMore false and paging stops.
                    ConversationViewState.MoreThreadsLoaded(
                        threads = threads.items.map { it.toThreadUI() },
                        hasMore = page < threads.paging.pages
                    )
                } catch (exception: Throwable) {
                    // ThrowableError rather than ErrorState, so the screen keeps its list and
                    // shows a message.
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
