package com.melvinia.beacon.apiadapter

import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.api.AttachmentCallback
import com.melvinia.beacon.internal.extensions.cleanUpBeaconFolder
import com.melvinia.beacon.internal.model.BeaconAttachment
import java.io.File
import java.io.IOException
import okhttp3.ResponseBody
import okio.Okio

internal class AttachmentDownloader(private val apiClient: BeaconRemoteDataSource) : AttachmentDatastore {

    override fun download(
        downloadFile: File,
        conversationId: String,
        attachment: BeaconAttachment,
        callback: DownloadListener
    ) {
        val attachmentCallback = object : AttachmentCallback {
            override fun onStart() {
                callback.onStart()
            }

            override fun onResponse(body: ResponseBody) {
                saveResponseBody(downloadFile, attachment.filename, body, callback)
            }

            override fun onError(throwable: Throwable) {
                callback.onError(throwable)
            }
        }

        // Progress, the saved file and errors reach the listener only through attachmentCallback.
        apiClient.downloadThreadAttachment(conversationId, attachment.id, attachmentCallback)
    }

    fun saveResponseBody(
        fileDir: File,
        filename: String,
        body: ResponseBody,
        callback: DownloadListener
    ) {
        // The target folder is passed through cleanUpBeaconFolder before the temp file is created
        // inside it.
        @Suppress("NAME_SHADOWING")
        val fileDir = fileDir.cleanUpBeaconFolder()

        // The suffix is the real extension after the last dot: "report.final.pdf" gives prefix
        // "report.final" and suffix ".pdf". A name with no dot gets no suffix.
        val fileNameSplit = if (filename.contains(".")) {
            listOf(filename.substringBeforeLast("."), ".${filename.substringAfterLast(".")}")
        } else {
            listOf(filename, "")
        }

        // createTempFile needs a prefix of at least three characters, so a shorter one is padded.
        val tempFile = File.createTempFile(
            fileNameSplit[0].padEnd(3, '_'),
            fileNameSplit[1],
            fileDir
        )

        try {
            // Source and sink are closed whether the copy ends or fails.
            body.source().use { source ->
                Okio.buffer(Okio.sink(tempFile)).use { sink ->
                    var read = 0L
                    val buffer = sink.buffer()
                    // Reads in chunks of up to 8192 bytes and emits each into the file until the
                    // source returns -1.
                    do {
                        read = source.read(buffer, 8192L)
                        sink.emit()
                    } while (read > -1)
                    sink.flush()
                }
            }
            callback.onDownloaded(tempFile)
        } catch (ex: IOException) {
            callback.onError(ex)
        }
    }
}
