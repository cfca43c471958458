/*
 * Actions the store receives for attachments: adding a picked file along with a running total,
 * downloading or opening a file from a conversation thread, and deleting by file name.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File

internal sealed class AttachmentAction : StoreAction {
    data class AttachmentAdded(
        val totalAttachments: Int,
        val attachment: Attachment
    ) : AttachmentAction()

    /**
     * Carries the cache directory to the handler together with the conversation id and the
     * attachment.
     */
    data class DownloadThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment,
        val cacheDir: File
    ) : AttachmentAction()

    /**
     * A plain class whose equals, hashCode and toString are written by hand over both fields,
     * giving the same result a data class would.
     */
    class OpenThreadAttachment(
        val conversationId: String,
        val attachment: BeaconAttachment
    ) : AttachmentAction() {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is OpenThreadAttachment) {
                if (conversationId == other.conversationId && attachment == other.attachment) return true
            }
            return false
        }

        override fun hashCode(): Int {
            var result = conversationId.hashCode()
            // Combines the two field hashes with the usual multiplier of 31, so equal actions
            // always hash alike.
            result = 31 * result + attachment.hashCode()
            return result
        }

        override fun toString(): String =
            "OpenThreadAttachment(conversationId=$conversationId, attachment=$attachment)"
    }

    data class DeleteAttachment(val fileName: String) : AttachmentAction()
}
