package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconContactForm

internal sealed class ComposeViewState : ViewState {
    /**
     * The reply as typed: hasContent is true when there is something to send, originalDraft is the
     * saved draft the screen opened with (cleared once the body is edited).
     */
    data class ComposeState(
        val contactFormOptions: BeaconContactForm,
        val body: String,
        val attachments: Map<String, DownloadState>,
        val hasContent: Boolean,
        val originalDraft: String
    ) : ComposeViewState() {
        /**
         * Only files still added count; deleted ones stay in the map marked as deleted.
         */
        val attachmentCount: Int
            get() = attachments.count { it.value is DownloadState.AddedAttachment }
    }

    object LoadingState : ComposeViewState()

    object SentState : ComposeViewState()

    /**
     * This extends ViewState.ErrorState rather than ComposeViewState, so a when over
     * ComposeViewState does not cover it.
     */
    class SendError(exception: Throwable) : ViewState.ErrorState(exception)
}
