/*
 * View states for attachment work, published as ViewState. Some wrap an added or deleted
 * AttachmentState, one reports the attachment limit, and the rest follow a thread attachment
 * through its request, opening, downloading, finished file or error.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File

internal sealed class DownloadState : ViewState {
    data class AddedAttachment(val attachmentState: AttachmentState) : DownloadState()
    data class DeletedAttachment(val attachmentState: AttachmentState) : DownloadState()
    object AttachmentLimitReached : DownloadState()
    data class DownloadThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment
    ) : DownloadState()

    data class OpeningThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment
    ) : DownloadState()

    /**
     * Pairs the attachment with the local file it produced, so the view can open it directly.
     */
    data class DownloadedThreadAttachment(
        val attachment: BeaconAttachment,
        val downloadedFile: File
    ) : DownloadState()

    data class DownloadingThreadAttachment(
        val attachment: BeaconAttachment
    ) : DownloadState()

    data class DownloadingError(val throwable: Throwable) : DownloadState()
}
