package com.melvinia.beacon.internal.domain.conversation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.di.QualifierType
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.pagination.EndlessScrollListener
import com.melvinia.beacon.internal.common.widget.BeaconDataView
import com.melvinia.beacon.internal.core.model.BeaconNotification
import com.melvinia.beacon.internal.domain.conversation.reply.BeaconComposeReplyActivity
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.extensions.handleUpFromSecondary
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.openFile
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconAttachment
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ConversationAction
import com.melvinia.beacon.internal.store.ConversationViewState
import com.melvinia.beacon.internal.store.DownloadState
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * One conversation: its threads, newest first and paged, with their attachments, which are
 * downloaded and then opened in another app. The reply button opens the reply sheet; once a reply
 * is sent the threads are loaded again so it shows.
 */
internal class BeaconConversationActivity : BeaconBaseActivity() {

    /**
     * The CONVERSATION qualifier selects which view model definition Koin provides for this
     * screen.
     */
    private val viewModel: BeaconViewModel by viewModel(named(QualifierType.CONVERSATION.name))

    private val dataView by lazy { findViewById<BeaconDataView>(R.id.beacon_data_view) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.beacon_data_recycler_view) }
    private val replyButton by lazy { findViewById<Button>(R.id.conversation_reply_button) }

    private lateinit var moreThreadsScrollListener: EndlessScrollListener

    /**
     * Read from the intent on each use. Both start and intentFor put it there.
     */
    private val conversationId: String
        get() = getIntentStringExtra(EXTRA_CONVERSATION_ID)

    /**
     * Built on first use in onCreate, when the intent that carries the conversation id is in
     * place.
     */
    private val threadAdapter: ConversationThreadAdapter by lazy {
        ConversationThreadAdapter(
            conversationId,
            ::downloadAttachment,
            colours,
            stringResolver
        )
    }

    /**
     * The attachment this screen asked to download. Download states are only acted on for it, so
     * a state delivered again to a recreated screen does not open the file a second time.
     */
    private var pendingDownload: BeaconAttachment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        setupActionBarWithBack()
        // Only start passes a subject. A screen opened from a notification gets its title from the
        // loaded threads.
        intent.getStringExtra(EXTRA_CONVERSATION_SUBJECT)?.let { title = it }

        dataView.bindAdapter(threadAdapter)
        // The cast requires the data view's RecyclerView to use a LinearLayoutManager, and fails
        // with any other.
        moreThreadsScrollListener = object : EndlessScrollListener(
            recyclerView.layoutManager as LinearLayoutManager
        ) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // The listener supplies the page number. The first page always comes from
                // loadThreads.
                viewModel.dispatch(ConversationAction.LoadMoreThreads(conversationId, page))
            }
        }
        recyclerView.addOnScrollListener(moreThreadsScrollListener)

        replyButton.applyBeaconColor(colours)
        replyButton.applyBeaconTextColour(colours)
        replyButton.text = stringResolver.addReplyText()
        replyButton.setOnClickListener {
            BeaconComposeReplyActivity.start(this, conversationId)
        }

        viewModel.stateLiveData.observe(this, Observer {
            it?.let { state -> render(state) }
        })

        // After recreation the view model still holds the loaded threads, which the observer
        // delivers again; anything else (a download state, say) is loaded afresh.
        if (savedInstanceState == null ||
            viewModel.stateLiveData.value !is ConversationViewState.ThreadsLoaded
        ) {
            loadThreads()
        }
    }

    override fun setupContent() {
        title = stringResolver.previousMessagesTitle()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.hs_beacon_quit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up leads to the conversations list, rebuilt when opened from a notification.
                handleUpFromSecondary()
                true
            }
            R.id.menu_close -> {
                finishWithResult()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Removed with the screen, since the listener holds the RecyclerView's layout manager.
        recyclerView.removeOnScrollListener(moreThreadsScrollListener)
        super.onDestroy()
    }

    /**
     * The reply sheet answers RESULT_OK once the reply is sent, its draft-kept code when it
     * closed keeping a draft, and its no-draft code when it closed with nothing to keep.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == BeaconComposeReplyActivity.requestCode) {
            // Any other result code from the reply sheet leaves the screen as it is.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Snackbar.make(recyclerView, stringResolver.replySentText(), Snackbar.LENGTH_LONG).show()
                    // Reloads from the first page, so the sent reply appears among the threads.
                    loadThreads()
                }
                BeaconComposeReplyActivity.resultDraftKept -> renderReplyButton(hasDraft = true)
                BeaconComposeReplyActivity.resultNoDraft -> renderReplyButton(hasDraft = false)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * ThrowableError is tested before ErrorState, which it extends: it is a failed further page,
     * not a failed conversation.
     */
    fun render(state: ViewState) {
        when (state) {
            is ConversationViewState.ThreadsLoaded -> showThreads(state)
            is ConversationViewState.MoreThreadsLoaded -> showMoreThreads(state)
            is DownloadState.DownloadingThreadAttachment -> showDownloading(state.attachment)
            is DownloadState.DownloadedThreadAttachment -> openDownloaded(state)
            is DownloadState.DownloadingError -> showDownloadError(state.throwable)
            is ViewState.Empty -> showLoading()
            is ViewState.LoadingMore -> threadAdapter.showLoadingMore()
            is ViewState.ThrowableError -> showLoadMoreError()
            is ViewState.ErrorState -> showError(state)
        }
    }

    private fun loadThreads() {
        // Reset before the dispatch, so the page count of the previous list does not carry over to
        // the new one.
        moreThreadsScrollListener.reset()
        viewModel.dispatch(ConversationAction.LoadThreads(conversationId))
    }

    private fun downloadAttachment(attachment: BeaconAttachment, conversationId: String) {
        // Recorded before the dispatch, so every download state that follows can be matched
        // against it.
        pendingDownload = attachment
        viewModel.dispatch(AttachmentAction.DownloadThreadAttachment(conversationId, attachment, cacheDir))
    }

    private fun showLoading() {
        replyButton.hide()
        dataView.showLoading()
    }

    private fun showThreads(state: ConversationViewState.ThreadsLoaded) {
        // An empty subject keeps the title already shown.
        if (state.subject.isNotEmpty()) title = state.subject
        // A fresh first page replaces the threads shown before, as after a reply was sent.
        threadAdapter.hideLoadingMore()
        threadAdapter.clear()
        threadAdapter.addItems(state.threads)
        // Paging continues from the first page, also when the threads are delivered again to a
        // recreated screen.
        moreThreadsScrollListener.reset()
        if (!state.hasMore) {
            // With no further page, scrolling to the end asks for nothing more.
            moreThreadsScrollListener.stop()
        }
        dataView.showList()
        renderReplyButton(state.hasDraft)
        replyButton.show()
    }

    private fun showMoreThreads(state: ConversationViewState.MoreThreadsLoaded) {
        // The loading row goes before the page is appended, so the new threads follow the last one.
        threadAdapter.hideLoadingMore()
        // finishLoading lets the listener ask for the next page again on a later scroll.
        moreThreadsScrollListener.finishLoading()
        if (!state.hasMore) {
            moreThreadsScrollListener.stop()
        }
        threadAdapter.addItems(state.threads)
    }

    /**
     * The list stays as it was; scrolling again asks for the same page.
     */
    private fun showLoadMoreError() {
        threadAdapter.hideLoadingMore()
        moreThreadsScrollListener.finishLoading()
        Snackbar.make(recyclerView, stringResolver.loadingMoreErrorText(), Snackbar.LENGTH_LONG).show()
    }

    private fun showError(state: ViewState.ErrorState) {
        replyButton.hide()
        dataView.showError(state) { loadThreads() }
    }

    private fun renderReplyButton(hasDraft: Boolean) {
        replyButton.text = if (hasDraft) stringResolver.continueWritingText() else stringResolver.addReplyText()
    }

    private fun showDownloading(attachment: BeaconAttachment) {
        if (attachment != pendingDownload) return
        Snackbar.make(
            recyclerView,
            stringResolver.attachmentDownloadingText(attachment.filename),
            Snackbar.LENGTH_SHORT
        ).show()
    }

    private fun openDownloaded(state: DownloadState.DownloadedThreadAttachment) {
        if (state.attachment != pendingDownload) return
        // Cleared before opening, so the same state delivered again opens nothing.
        pendingDownload = null
        // The callback runs when the file cannot be opened. A missing app gets its own message,
        // and every other failure the generic one.
        openFile(state.downloadedFile) { exception ->
            val message = if (exception is ActivityNotFoundException) {
                stringResolver.openActivityNotFoundError()
            } else {
                stringResolver.openUnknownError()
            }
            Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun showDownloadError(throwable: Throwable) {
        // The error names no attachment, so it is shown whenever any download is pending.
        if (pendingDownload == null) return
        pendingDownload = null
        Snackbar.make(recyclerView, stringResolver.errorText(throwable), Snackbar.LENGTH_LONG).show()
    }

    companion object {
        private const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_ID"
        private const val EXTRA_CONVERSATION_SUBJECT = "com.melvinia.beacon.ui.EXTRA_CONVERSATION_SUBJECT"

        fun start(activity: Activity, conversation: BeaconConversationPreview) {
            val intent = Intent(activity, BeaconConversationActivity::class.java).apply {
                putExtra(EXTRA_CONVERSATION_ID, conversation.id)
                putExtra(EXTRA_CONVERSATION_SUBJECT, conversation.subject)
            }
            activity.startActivity(intent)
        }

        /**
         * Opens the conversation a push notification is about. The screen may be started from
         * outside an activity, hence a task of its own; its title comes with the loaded threads.
         */
        fun intentFor(context: Context, notification: BeaconNotification): Intent {
            return Intent(context, BeaconConversationActivity::class.java).apply {
                putExtra(EXTRA_CONVERSATION_ID, notification.conversationId)
                // NEW_TASK lets a non-activity context start it. CLEAR_TOP closes the screens
                // above an existing instance in the task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
    }
}
