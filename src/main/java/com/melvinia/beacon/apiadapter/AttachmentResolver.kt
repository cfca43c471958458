/*
 * Turns URI strings into Attachment objects, keeping only content and file URIs and pairing each
 * with a document read from it.
 */
package com.melvinia.beacon.apiadapter

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.melvinia.beacon.core.storage.AttachmentDocument
import com.melvinia.beacon.internal.extensions.isContentScheme
import com.melvinia.beacon.internal.extensions.isFileScheme
import com.melvinia.beacon.internal.store.Attachment
import java.io.File

class AttachmentResolver(private val context: Context) {

    fun toAttachments(uris: List<String>): List<Attachment> {
        // The filter drops every scheme other than the two that resolveSource handles.
        return uris.map { Uri.parse(it) }
            .filter { it.isContentScheme() || it.isFileScheme() }
            .map { Attachment(it.toString(), resolveSource(it)!!) }
    }

    private fun resolveSource(uri: Uri): AttachmentDocument? {
        return when {
            uri.scheme == ContentResolver.SCHEME_CONTENT -> {
                AttachmentDocument.fromContentUri(context, uri)
            }
            uri.scheme == ContentResolver.SCHEME_FILE -> {
                AttachmentDocument.fromFile(File(uri.path))
            }
            else -> {
                null
            }
        }
    }
}
