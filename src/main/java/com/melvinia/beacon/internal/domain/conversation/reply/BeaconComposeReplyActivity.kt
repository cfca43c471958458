/*
 * Shows a bottom-sheet screen for replying to one conversation, sending user input to a view model
 * and redrawing from its two LiveData streams. start() opens it for a result with the conversation
 * id. onCreate wires the views before observing, because setMessageText needs the lateinit
 * watcher, and asks for the form only on first creation. Text edits, picked files and the send
 * button each dispatch an action. Back, an outside tap or hiding the sheet dispatch a draft
 * action, and the screen finishes only when the view model answers with CloseReplyScreen or a sent
 * state.
 */
package com.melvinia.beacon.internal.domain.conversation.reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.di.QualifierType
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.widget.BeaconAttachmentsView
import com.melvinia.beacon.internal.common.widget.BeaconComposerBottomBar
import com.melvinia.beacon.internal.common.widget.BeaconLoadingView
import com.melvinia.beacon.internal.common.widget.BeaconMessageView
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.cleanUpBeaconFolder
import com.melvinia.beacon.internal.extensions.getDataUri
import com.melvinia.beacon.internal.extensions.getIntentStringExtra
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.openFileFromUri
import com.melvinia.beacon.internal.extensions.openFileSelector
import com.melvinia.beacon.internal.extensions.setTextAndSelect
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.extensions.validateAndMakeLocalCopyOfAttachment
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.BeaconViewModel
import com.melvinia.beacon.internal.store.ComposeViewState
import com.melvinia.beacon.internal.store.DownloadState
import com.melvinia.beacon.internal.store.ReplyInputAction
import com.melvinia.beacon.internal.store.ReplyScreenState
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

internal class BeaconComposeReplyActivity : BeaconBaseActivity() {

    /**
     * The named qualifier makes Koin supply the view model defined under COMPOSE_REPLY rather than
     * an unqualified BeaconViewModel.
     */
    private val viewModel: BeaconViewModel by viewModel(named(QualifierType.COMPOSE_REPLY.name))

    private val composeContainer by lazy { findViewById<ScrollView>(R.id.compose_reply_container) }
    private val message by lazy { findViewById<AppCompatEditText>(R.id.beacon_send_reply_message) }
    private val heading by lazy { findViewById<TextView>(R.id.beacon_send_reply_heading) }
    private val composerBottomBar by lazy {
        findViewById<BeaconComposerBottomBar>(R.id.beacon_send_reply_bottom_bar)
    }
    private val attachmentView by lazy {
        findViewById<BeaconAttachmentsView>(R.id.beacon_send_reply_attachments)
    }
    private val beaconLoading by lazy { findViewById<BeaconLoadingView>(R.id.beacon_message_loading) }
    private val beaconMessage by lazy { findViewById<BeaconMessageView>(R.id.beacon_message_error_view) }

    private val bottomSheet by lazy { findViewById<FrameLayout>(R.id.bottom_sheet) }

    /**
     * Set in setupMessageWatcher. setMessageText removes and re-adds it, so calling that before
     * initViews throws UninitializedPropertyAccessException.
     */
    private lateinit var validationWatcher: TextWatcher

    /**
     * Holds the last attachment map drawn. It starts empty, so a first ComposeState with no
     * attachments draws nothing.
     */
    private var attachmentStates: Map<String, DownloadState> = mapOf()

    companion object {
        private const val REQUEST_CODE = 99
        private const val RESULT_DRAFT_KEPT = 100
        private const val RESULT_NO_DRAFT = 101

        private const val EXTRA_MESSAGE_KEY = "com.melvinia.beacon.ui.EXTRA_MESSAGE"

        // Launches the screen for a result under request code 99. The caller should compare the
        // returned result against resultDraftKept or resultNoDraft.
        fun start(context: Activity, conversationId: String) {
            val intent = Intent(context, BeaconComposeReplyActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE_KEY, conversationId)
            context.startActivityForResult(intent, REQUEST_CODE)
        }

        // Callers match this against the request code in their own onActivityResult to recognise
        // this screen's result.
        val requestCode: Int
            get() = REQUEST_CODE

        val resultNoDraft: Int
            get() = RESULT_NO_DRAFT

        val resultDraftKept: Int
            get() = RESULT_DRAFT_KEPT
    }

    private fun setupBottomSheet() {
        val sheetBehavior = BottomSheetBehavior.from(bottomSheet)
        // Opening expanded and hideable lets a downward swipe reach STATE_HIDDEN, and that state
        // is the trigger for saving the draft below.
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheetBehavior.isHideable = true
        sheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    saveDraftAndClose()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    private fun initViews() {
        setupBottomSheet()
        // A tap on the area outside the sheet is handled like back and swipe-down: it saves the
        // draft instead of finishing directly.
        findViewById<View>(R.id.touch_outside).setOnClickListener {
            saveDraftAndClose()
        }
        setupMessageWatcher()
        setupContent()
    }

    private fun finishActivity() {
        finish()
        // overridePendingTransition is called right after finish() so the slide-down animation
        // applies to this exit.
        applyExitTransition()
    }

    private fun applyExitTransition() {
        overridePendingTransition(
            R.anim.hs_beacon_slide_in_down,
            R.anim.hs_beacon_slide_out_down
        )
    }

    private fun showLoadingState() {
        beaconLoading.show()
        // The keyboard is dismissed through the loading view so it does not cover the spinner
        // while sending.
        beaconLoading.hideKeyboard()
        beaconMessage.hide()
        composeContainer.hide()
        composerBottomBar.hide()
    }

    private fun showValidationError() {
        showComposeForm()
        message.error = stringResolver.fieldRequiredText()
    }

    /**
     * Runs after a successful send and reports RESULT_OK, which differs from the two draft codes
     * used when the user closes without sending.
     */
    private fun finishAfterCleanup() {
        filesDir.cleanUpBeaconFolder()
        setResult(Activity.RESULT_OK)
        finishActivity()
    }

    private fun showSnackbarMessage() {
        Snackbar.make(
            attachmentView,
            stringResolver.tooManyFilesText(),
            Snackbar.LENGTH_LONG
        ).show()
    }

    private fun observeViewModel() {
        // stateLiveData drives rendering and state carries ReplyScreenState events. Null values
        // are skipped in both.
        viewModel.stateLiveData.observe(this, Observer {
            it?.let { onViewState(it) }
        })
        viewModel.state.observe(this, Observer {
            it?.let { onViewEvent(it) }
        })
    }

    private fun showComposeForm() {
        composeContainer.show()
        composerBottomBar.show()
        beaconMessage.hide()
        beaconLoading.hide()
    }

    /**
     * Does not finish the activity. The screen closes only when the view model replies with
     * CloseReplyScreen, which reaches finishWithResult through onViewEvent.
     */
    private fun saveDraftAndClose() {
        viewModel.dispatch(ReplyInputAction.BodyDraftAction(conversationId, message.text.toString()))
    }

    private fun openAttachment(uri: Uri) {
        openFileFromUri(uri)
    }

    private fun launchFileSelector() = openFileSelector()

    private fun sendMessageWithAttachments(text: String) {
        viewModel.dispatch(
            ReplyInputAction.SendReplyAction(
                conversationId,
                text,
                attachmentView.getAttachments()
            )
        )
    }

    /**
     * A saved draft wins over the body. For example, body "Hi" with draft "" shows "Hi", while
     * draft "Old" shows "Old".
     */
    private fun prefillMessage(text: String, draftReply: String) {
        if (draftReply.isEmpty()) {
            setMessageText(text)
        } else {
            setMessageText(draftReply)
        }
    }

    /**
     * The caller receives RESULT_DRAFT_KEPT (100) when a draft exists and RESULT_NO_DRAFT (101)
     * otherwise. Both codes are exposed through the companion getters, so the caller does not rely
     * on RESULT_OK.
     */
    private fun finishWithResult(hasDraft: Boolean) {
        val result = if (hasDraft) RESULT_DRAFT_KEPT else RESULT_NO_DRAFT
        setResult(result)
        finishActivity()
    }

    /**
     * Read from the launch intent on every access rather than cached.
     */
    private val conversationId: String
        get() = getIntentStringExtra(EXTRA_MESSAGE_KEY)

    private fun setMessageText(text: String) {
        val spannableText = text.toSpannableStringBuilder()

        // Writes only into an empty field, so later renders never overwrite typed text. A render
        // with body "Hi" fills an empty field, but a field holding "Hi there" is left alone.
        if (message.text.isNullOrEmpty() && message.text != spannableText) {
            // The watcher is detached so that filling the field from state does not dispatch a
            // BodyChangedAction back to the view model.
            message.removeTextChangedListener(validationWatcher)
            message.setTextAndSelect(text)
            message.addTextChangedListener(validationWatcher)
        }
    }

    private fun setupMessageWatcher() {
        // Each edit sends the whole current text. The returned watcher is kept so setMessageText
        // can detach it.
        validationWatcher = message.afterTextChanged { _ ->
            viewModel.dispatch(ReplyInputAction.BodyChangedAction(message.text.toString()))
        }
    }

    override fun setupContent() {
        message.hint = stringResolver.messageHint()
        heading.text = stringResolver.addReplyText()
    }

    /**
     * NothingToSend shows the form again with a required-field error on the message.
     */
    fun onViewEvent(event: ReplyScreenState) {
        when (event) {
            is ReplyScreenState.CloseReplyScreen -> {
                finishWithResult(event.hasDraft)
            }
            is ReplyScreenState.NothingToSend -> showValidationError()
        }
    }

    /**
     * A when statement, so any other ViewState is ignored without a change to the screen.
     */
    fun onViewState(state: ViewState) {
        when (state) {
            is ComposeViewState.ComposeState -> renderComposeState(state)
            is ComposeViewState.SentState -> finishAfterCleanup()
            is ComposeViewState.LoadingState -> showLoadingState()
            is ComposeViewState.SendError -> showErrorView(state)
            is DownloadState.AttachmentLimitReached -> showSnackbarMessage()
        }
    }

    private fun renderComposeState(state: ComposeViewState.ComposeState) {
        composerBottomBar.run {
            // The second flag is true only when exactly three attachments are present. Past that
            // point the count can move without this flag being set.
            render(state.contactFormOptions.allowAttachments, state.attachmentCount == 3, state.hasContent,
                ::launchFileSelector, { sendMessageWithAttachments(message.text.toString()) })
        }
        // Opening parses the attachment's original URI. Deleting dispatches DeleteAttachment with
        // the string the attachment view passes back.
        renderAttachments(state, { attachment ->
            openAttachment(Uri.parse(attachment.originalUri))
        }, { deletedAttachment ->
            viewModel.dispatch(AttachmentAction.DeleteAttachment(deletedAttachment))
        })
        // Runs on every ComposeState, but setMessageText makes this a no-op once the field has
        // text.
        prefillMessage(state.body, state.originalDraft)
    }

    private fun renderAttachments(
        state: ComposeViewState.ComposeState,
        onOpen: (Attachment) -> Unit,
        onDelete: (String) -> Unit
    ) {
        // Map equality skips redrawing when an unchanged attachment map arrives again, such as
        // after a body edit.
        if (attachmentStates != state.attachments) {
            attachmentStates = state.attachments

            // Only added and deleted entries are drawn. Any other DownloadState in the map is
            // passed over.
            state.attachments.values.forEach {
                when (it) {
                    is DownloadState.AddedAttachment -> attachmentView.render(it.attachmentState, onOpen, onDelete)
                    is DownloadState.DeletedAttachment -> attachmentView.render(it.attachmentState, onOpen, onDelete)
                }
            }
        }
    }

    private fun showErrorView(state: ViewState.ErrorState) {
        beaconMessage.show()
        // The retry action resends the current field text with the attachments now in the view.
        beaconMessage.setError(state, { sendMessageWithAttachments(message.text.toString()) })
        beaconLoading.hide()
        beaconLoading.hideKeyboard()
        composerBottomBar.hide()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, so any RESULT_OK result carrying a data URI is treated
        // as a picked file.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val fileUri = data.getDataUri()

                if (fileUri != null) {
                    validateAndMakeLocalCopyOfAttachment(
                        fileUri,
                        {
                            // The count passed is the attachment view's current total, read when
                            // the local copy succeeds.
                            viewModel.dispatch(
                                AttachmentAction.AttachmentAdded(
                                    attachmentView.totalAttachments(),
                                    Attachment.create(it)
                                )
                            )
                        },
                        {
                            // The failure callback's value is shown as a long snackbar over the
                            // form.
                            Snackbar.make(
                                composeContainer,
                                it,
                                Snackbar.LENGTH_LONG
                            ).show()
                        },
                        stringResolver
                    )
                }
            }
        }
    }

    /**
     * super is not called, so back saves the draft and waits for the view model's close event
     * instead of finishing at once.
     */
    override fun onBackPressed() {
        saveDraftAndClose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)
        initViews()
        observeViewModel()
        // After recreation the form is not reloaded. The screen depends on the observers above to
        // redraw the last state.
        if (savedInstanceState == null) {
            viewModel.dispatch(ReplyInputAction.LoadFormAction(conversationId))
        }
    }
}
