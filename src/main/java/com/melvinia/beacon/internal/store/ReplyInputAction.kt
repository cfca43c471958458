package com.melvinia.beacon.internal.store

internal sealed class ReplyInputAction : StoreAction {
    data class BodyChangedAction(val body: String) : ReplyInputAction()

    /**
     * The reply screen is closing: keep the body as the conversation's draft.
     */
    data class BodyDraftAction(val conversationId: String, val body: String) : ReplyInputAction()

    /**
     * Opens the reply form of a conversation, with its saved draft.
     */
    data class LoadFormAction(val conversationId: String) : ReplyInputAction()

    /**
     * attachments are only the files added, not the screen's DownloadState map with its deleted
     * entries.
     */
    data class SendReplyAction(
        val conversationId: String,
        val body: String,
        val attachments: List<Attachment>
    ) : ReplyInputAction()
}
