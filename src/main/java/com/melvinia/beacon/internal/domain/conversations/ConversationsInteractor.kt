package com.melvinia.beacon.internal.domain.conversations

import com.melvinia.beacon.internal.domain.conversations.data.ConversationsCache
import com.melvinia.beacon.internal.domain.conversations.data.ConversationsRepository
import com.melvinia.beacon.internal.domain.conversations.data.EmailCheck
import com.melvinia.beacon.internal.store.BaseStore
import com.melvinia.beacon.internal.store.BeaconEmailAction
import com.melvinia.beacon.internal.store.ConversationsAction
import com.melvinia.beacon.internal.store.ConversationsViewState
import com.melvinia.beacon.internal.store.StoreAction
import com.melvinia.beacon.internal.store.ViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * The previous-messages screen: a visitor without an email is asked for one first; then the list
 * loads page by page, the first page again on every refresh.
 */
internal class ConversationsInteractor(
    private val conversationsRepo: ConversationsRepository,
    private val cache: ConversationsCache,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    /**
     * Actions of other screens are ignored.
     */
    override fun dispatch(action: StoreAction, previousState: ViewState) {
        when (action) {
            is ConversationsAction.ConversationsScreen -> showConversations()
            is ConversationsAction.MoreConversationsScreen -> loadMore(action.page)
            is BeaconEmailAction.SubmitEmail -> submitEmail(action.email)
            else -> return
        }
    }

    /**
     * Without a stored email the screen asks for one and loads nothing. With one, the first page
     * loads.
     */
    private fun showConversations() {
        if (conversationsRepo.needsEmail()) {
            postViewState(ConversationsViewState.AskForEmail)
        } else {
            loadFirstPage()
        }
    }

    /**
     * A missing or invalid email only posts a state for the form. The list loads only after the
     * email has been stored.
     */
    private fun submitEmail(email: String) {
        when (conversationsRepo.submitEmail(email)) {
            EmailCheck.MISSING -> postViewState(ConversationsViewState.MissingEmail)
            EmailCheck.INVALID -> postViewState(ConversationsViewState.InvalidEmail)
            EmailCheck.ACCEPTED -> loadFirstPage()
        }
    }

    /**
     * Empty is posted while the first page loads; a failure becomes a full error state whose
     * retry loads the list again.
     */
    private fun loadFirstPage() {
        // States are posted from uiContext, while the requests run on ioContext.
        GlobalScope.launch(uiContext) {
            postViewState(ViewState.Empty)
            val state = withContext(ioContext) {
                try {
                    val page = cache.refresh()
                    // The contact button is hidden when no new message can be sent.
                    val hideContactButton = !conversationsRepo.canSendMessages()
                    // An empty first page gets its own state, so the screen shows no list. The
                    // contact button flag is still passed along.
                    if (page.conversations.isEmpty()) {
                        ConversationsViewState.NoConversations(hideContactButton)
                    } else {
                        ConversationsViewState.ConversationsLoaded(
                            conversations = page.conversations,
                            hasMore = page.hasMore,
                            hideContactButton = hideContactButton
                        )
                    }
                } catch (exception: Throwable) {
                    // Any Throwable, not only IOException, ends in the error state, so the screen
                    // never stays on Empty.
                    ViewState.ErrorState(exception)
                }
            }
            postViewState(state)
        }
    }

    /**
     * LoadingMore is set at once (not posted), so the screen adds its loading row before the page
     * arrives and the page then replaces that row; a failed page leaves the list as it is.
     */
    private fun loadMore(page: Int) {
        GlobalScope.launch(uiContext) {
            viewStateLiveData.value = ViewState.LoadingMore
            val state = withContext(ioContext) {
                try {
                    // A page already loaded comes back with no conversations, so nothing is
                    // appended twice.
                    val result = cache.page(page)
                    ConversationsViewState.MoreConversationsLoaded(
                        conversations = result.conversations,
                        hasMore = result.hasMore
                    )
                } catch (exception: Throwable) {
                    ViewState.ThrowableError(exception)
                }
            }
            postViewState(state)
        }
    }
}
