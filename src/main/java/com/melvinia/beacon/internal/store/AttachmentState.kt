/*
 * The result of an attachment change: either the attachment that was added or the name of the
 * deleted file.
 */
package com.melvinia.beacon.internal.store

internal sealed class AttachmentState {
    data class Added(val attachment: Attachment) : AttachmentState()
    data class Deleted(val fileName: String) : AttachmentState()
}
