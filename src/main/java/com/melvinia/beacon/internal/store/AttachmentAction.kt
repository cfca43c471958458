package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File

internal sealed class AttachmentAction : StoreAction {
    data class AttachmentAdded(
        val totalAttachments: Int,
        val attachment: Attachment
    ) : AttachmentAction()

    data class DownloadThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment,
        val cacheDir: File
    ) : AttachmentAction()

    /**
     * With a protected constructor and private setters, both fields stay null from anything
     * outside the class.
     */
    class OpenThreadAttachment protected constructor() : AttachmentAction() {
        var conversationId: String? = null
            private set
        var attachment: BeaconAttachment? = null
            private set

        /**
         * Equality and hashCode are written by hand to mirror a data class, comparing
         * conversationId and attachment, so two instances with the same pair are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is OpenThreadAttachment) {
                if (conversationId == other.conversationId && attachment == other.attachment) return true
            }
            return false
        }

        override fun hashCode(): Int {
            var result = conversationId?.hashCode() ?: 0
            result = 31 * result + (attachment?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            "OpenThreadAttachment(conversationId=$conversationId, attachment=$attachment)"
    }

    /**
     * Deletion is keyed by file name alone, so two attachments sharing a name cannot be told
     * apart.
     */
    data class DeleteAttachment(val fileName: String) : AttachmentAction()
}
