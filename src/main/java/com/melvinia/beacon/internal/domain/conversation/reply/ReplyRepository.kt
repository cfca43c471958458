package com.melvinia.beacon.internal.domain.conversation.reply

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.apiadapter.AttachmentUploader
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ComposeViewState
import com.melvinia.beacon.internal.store.ViewState

/**
 * Sends a reply to a conversation: the attachments are uploaded first and the reply carries the
 * ids they were given. A sent reply clears the conversation's saved draft.
 */
internal class ReplyRepository(
    private val apiClient: BeaconRemoteDataSource,
    private val attachmentUploader: AttachmentUploader,
    private val datastore: BeaconDatastore,
    private val draftsProvider: BeaconDraftsProvider
) {

    /**
     * Any failure, an upload or the reply itself, becomes SendError, and the draft is kept.
     */
    suspend fun sendReply(
        conversationId: String,
        body: String,
        attachments: List<Attachment>
    ): ViewState {
        return try {
            // Runs first, so the customer exists before the uploads and the reply are sent.
            identifyCustomerIfNeeded()
            // Attachments whose upload returned no id are left out, and the reply is still sent.
            val attachmentIds = attachmentUploader.uploadAttachments(attachments).filterNotNull()
            apiClient.sendReply(conversationId, body, attachmentIds)
            // Reached only once the reply is sent. A failure before this line keeps the draft.
            draftsProvider.resetConversationDraft(conversationId)
            ComposeViewState.SentState
        } catch (exception: Throwable) {
            ComposeViewState.SendError(exception)
        }
    }

    /**
     * A customer the API does not know yet is identified before the reply is sent, so the reply
     * is filed under the customer's name and attributes.
     */
    private suspend fun identifyCustomerIfNeeded() {
        if (!datastore.shouldIdentifyCustomer) return
        val status = apiClient.identifyCustomer(datastore.beaconUser)
        // The flag stays set only while the API reports NOT_CREATED, so the next reply identifies
        // again. Any other status clears it.
        datastore.shouldIdentifyCustomer = status == BeaconCustomerStatus.NOT_CREATED
    }
}
