/*
 * Holds the reply form's state and turns store actions into posted view states. LoadFormAction has
 * to come first: it builds the ComposeState from the datastore's contact form options and the
 * saved draft. Each attachment and body action then copies that form and posts the copy. A draft
 * action saves the body and posts a close-screen state, unless a send is running, in which case it
 * posts LoadingState. A send calls the repository on the IO context while the sending flag is set.
 */
package com.melvinia.beacon.internal.domain.conversation.reply

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.AttachmentAction.AttachmentAdded
import com.melvinia.beacon.internal.store.AttachmentAction.DeleteAttachment
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.BaseStore
import com.melvinia.beacon.internal.store.ComposeViewState
import com.melvinia.beacon.internal.store.ComposeViewState.ComposeState
import com.melvinia.beacon.internal.store.ComposeViewState.LoadingState
import com.melvinia.beacon.internal.store.DownloadState
import com.melvinia.beacon.internal.store.DownloadState.AddedAttachment
import com.melvinia.beacon.internal.store.DownloadState.DeletedAttachment
import com.melvinia.beacon.internal.store.DownloadState.AttachmentLimitReached
import com.melvinia.beacon.internal.store.ReplyInputAction
import com.melvinia.beacon.internal.store.ReplyScreenState
import com.melvinia.beacon.internal.store.StoreAction
import com.melvinia.beacon.internal.store.ViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class ReplyFormReducer(
    private val sendReplyUseCase: ReplyRepository,
    private val datastore: BeaconDatastore,
    private val draftsProvider: BeaconDraftsProvider,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    private val initialName = ""
    /**
     * Not set until the first LoadFormAction; attachment and body actions before that throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var form: ComposeViewState.ComposeState
    /**
     * Set on the UI context when a send starts and cleared on the IO context once the result is
     * back; read by handleDraftChanged.
     */
    private var sending: Boolean = false
    private lateinit var originalDraft: String

    override fun dispatch(
        action: StoreAction,
        previousState: ViewState
    ) {
        // Any action not listed here posts ViewState.Loading.
        when (action) {
            is AttachmentAction.AttachmentAdded -> handleAttachmentAdded(action)
            is AttachmentAction.DeleteAttachment -> handleAttachmentRemoved(action)
            is ReplyInputAction.BodyChangedAction -> handleBodyChanged(action.body)
            is ReplyInputAction.BodyDraftAction -> handleDraftChanged(action.conversationId, action.body)
            is ReplyInputAction.LoadFormAction -> loadForm(action.conversationId)
            is ReplyInputAction.SendReplyAction -> {
                sendReply(action.conversationId, action.body, action.attachments)
            }
            else -> postViewState(ViewState.Loading)
        }
    }

    internal fun setSending(value: Boolean) {
        this.sending = value
    }

    // region Private helper
    private fun loadForm(conversationId: String) {
        // After the first load the cached form, with its edits, is posted again without reading
        // the draft, even for a different conversationId.
        if (::form.isInitialized) {
            postViewState(form)
        } else {
            val contactFormOptions = datastore.contactFormOptions
            this.originalDraft = draftsProvider.conversationDraft(conversationId)

            // Built once, from the contact form options, an empty attachment map and the draft
            // just read.
            this.form = ComposeState(
                contactFormOptions,
                initialName,
                emptyMap(),
                originalDraft.isNotEmpty(),
                originalDraft
            )

            postViewState(form)
        }
    }

    private fun handleAttachmentAdded(event: AttachmentAdded) {
        // Once three attachments are in the form, more additions are dropped and
        // AttachmentLimitReached is posted instead of the form.
        val viewState = if (hasMaxAttachments()) {
            AttachmentLimitReached
        } else {
            val attachments = form.attachments.toMutableMap()
            // Attachments are keyed by name with extension, so adding a file with the same name
            // replaces the earlier entry instead of adding another.
            val filename: String = event.attachment.nameWithExtension()
            attachments[filename] =
                AddedAttachment(AttachmentState.Added(event.attachment))

            form = form.copy(attachments = attachments, hasContent = hasFormContent(form.body, attachments))
            form
        }

        postViewState(viewState)
    }

    private fun handleAttachmentRemoved(event: DeleteAttachment) {
        val attachments = form.attachments.toMutableMap()
        // A deleted file stays in the map as DeletedAttachment instead of being removed, so it
        // stops counting toward the limit in hasMaxAttachments.
        attachments[event.fileName] = DeletedAttachment(AttachmentState.Deleted(event.fileName))
        form = form.copy(attachments = attachments, hasContent = form.hasContent)
        postViewState(form)
    }

    private fun handleBodyChanged(body: String) {
        // hasContent is recomputed from the new body and the current attachments, and
        // originalDraft is set to initialName.
        form = form.copy(
            body = body,
            hasContent = hasFormContent(body, form.attachments),
            originalDraft = initialName
        )
        postViewState(form)
    }

    private fun handleDraftChanged(conversationId: String, body: String) {
        if (sending) {
            postViewState(LoadingState)
        } else {
            saveDraft(conversationId, body)
        }
    }

    private fun saveDraft(conversationId: String, body: String) {
        draftsProvider.setConversationDraft(conversationId, body)
        // The close state carries whether the body has non-whitespace text: "hi" gives true and "
        // " gives false.
        postReplyViewState(ReplyScreenState.CloseReplyScreen(!body.isBlank()))
    }

    private fun sendReply(conversationId: String, body: String, attachments: List<Attachment>) {
        if (!hasContentOrAttachments(body, attachments)) {
            postReplyViewState(ReplyScreenState.NothingToSend)
        } else {
            // The coroutine starts on the UI context, so the sending flag and LoadingState are set
            // there before the repository call moves to the IO context. The result is posted from
            // the IO context as the next view state.
            GlobalScope.launch(uiContext) {
                setSending(true)
                postViewState(LoadingState)
                withContext(ioContext) {
                    val result = sendReplyUseCase.sendReply(conversationId, body, attachments)
                    setSending(false)
                    postViewState(result)
                }
            }
        }
    }
    // endregion

    // region Private helpers
    private fun hasContentOrAttachments(body: String, attachments: List<Attachment>): Boolean {
        // Any attachment is enough to send; with none, the body needs non-whitespace text, so no
        // attachments and a body of "  " lead to NothingToSend.
        return if (attachments.isEmpty()) body.isNotBlank() else true
    }

    private fun hasFormContent(body: String, attachments: Map<String, DownloadState>): Boolean {
        // Applies the same rule to the form's attachment map, for the hasContent flag.
        return if (attachments.isEmpty()) body.isNotBlank() else true
    }

    // True once exactly three attachments have been added.
    private fun hasMaxAttachments(): Boolean {
        // Only AddedAttachment entries are counted: with three added and one then deleted the
        // count is 2, so another add is accepted.
        val attachmentsAdded = form.attachments.filter { it.value is AddedAttachment }.size
        return attachmentsAdded == 3
    }
    // endregion
}
