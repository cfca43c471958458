package com.melvinia.beacon.apiadapter

import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File

/**
 * Fetches a conversation thread's attachment into a local file; the outcome reaches the listener.
 */
internal interface AttachmentDatastore {
    /**
     * The result arrives through the callback, so downloadFile should not be read before
     * onDownloaded.
     */
    fun download(
        downloadFile: File,
        conversationId: String,
        attachment: BeaconAttachment,
        callback: DownloadListener
    )
}
