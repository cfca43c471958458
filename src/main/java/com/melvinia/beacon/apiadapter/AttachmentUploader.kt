/*
 * Uploads attachments one at a time as multipart file parts and collects each response string in
 * input order. Each part reads the file at its original URI's path and is typed from the
 * document's MIME type.
 */
package com.melvinia.beacon.apiadapter

import android.net.Uri
import com.melvinia.beacon.core.storage.AttachmentDocument
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.store.Attachment
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

internal class AttachmentUploader(private val apiClient: BeaconRemoteDataSource) {

    private fun createRequestBody(uri: Uri, docFile: AttachmentDocument): RequestBody {
        val file = File(uri.path)
        // If the document has no MIME type, the body is created with a null media type.
        return RequestBody.create(docFile.mimeType()?.let { MediaType.parse(it) }, file)
    }

    suspend fun uploadAttachments(attachments: List<Attachment>): List<String> {
        val uploadResponses: MutableList<String> = mutableListOf()

        attachments.forEach { attachment ->
            val uri = Uri.parse(attachment.originalUri)
            val requestFile = createRequestBody(uri, attachment.document)
            val name = attachment.nameWithExtension()

            val body = MultipartBody.Part.createFormData("file", name, requestFile)

            try {
                val response = apiClient.uploadAttachment(attachment, body)
                uploadResponses.add(response)
            } catch (e: Throwable) {
                // A failed upload stops the remaining ones and discards the responses gathered so
                // far; only the attachment is reported, not the cause.
                throw AttachmentException(attachment)
            }
        }

        return uploadResponses
    }
}
