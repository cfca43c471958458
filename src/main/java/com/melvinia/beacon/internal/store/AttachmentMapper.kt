package com.melvinia.beacon.internal.store

/**
 * A form's attachments are kept as a map from the file name to its DownloadState.
 */
internal object AttachmentMapper {
    /**
     * An empty map is a form without attachments, and mapToAttachments then returns an empty list.
     */
    fun emptyAttachments(): Map<String, DownloadState> = emptyMap()
}

/**
 * The attachments still added to the form, in the map's order; deleted entries are left out.
 */
internal fun Map<String, DownloadState>.mapToAttachments(): List<Attachment> =
    values.mapNotNull { state ->
        ((state as? DownloadState.AddedAttachment)?.attachmentState as? AttachmentState.Added)?.attachment
    }
