/*
 * Routes store actions about thread attachments to a reducer that receives a DownloadState and the
 * attachment's filename. An open action is reported straight away as an opening state. A download
 * action is handed to the datastore together with a callback, and that callback later reports
 * start, the finished file or an error as states.
 */
package com.melvinia.beacon.apiadapter

import com.melvinia.beacon.internal.store.AttachmentAction.DownloadThreadAttachment
import com.melvinia.beacon.internal.store.AttachmentAction.OpenThreadAttachment
import com.melvinia.beacon.internal.store.DownloadState
import com.melvinia.beacon.internal.store.DownloadState.DownloadedThreadAttachment
import com.melvinia.beacon.internal.store.DownloadState.DownloadingError
import com.melvinia.beacon.internal.store.DownloadState.DownloadingThreadAttachment
import com.melvinia.beacon.internal.store.DownloadState.OpeningThreadAttachment
import com.melvinia.beacon.internal.store.StoreAction
import java.io.File

internal class AttachmentDispatcher(private val service: AttachmentDatastore) {

    /**
     * Actions of any other type match no branch, so the reducer is not called for them.
     */
    fun dispatch(action: StoreAction, reducer: (DownloadState, String) -> Unit) {
        when (action) {
            is OpenThreadAttachment -> reportAttachmentState(action, reducer)
            is DownloadThreadAttachment -> startDownload(action, reducer)
        }
    }

    private fun startDownload(
        threadAttachment: DownloadThreadAttachment,
        reducer: (DownloadState, String) -> Unit
    ) {
        // The action's cacheDir is the directory the datastore saves into. Each download gets its
        // own callback bound to this action, so later events carry its attachment.
        service.download(
            threadAttachment.cacheDir,
            threadAttachment.conversationId,
            threadAttachment.attachment,
            DownloadCallback(reducer, threadAttachment)
        )
    }

    private fun reportAttachmentState(
        openThread: OpenThreadAttachment,
        reducer: (DownloadState, String) -> Unit
    ) {
        // Nothing is downloaded here; the state only records which conversation and attachment are
        // being opened.
        reducer(
            OpeningThreadAttachment(openThread.conversationId, openThread.attachment),
            openThread.attachment.filename
        )
    }

    /**
     * Callback reporting the download state of a thread attachment.
     */
    private class DownloadCallback(
        private val reducer: (DownloadState, String) -> Unit,
        private val threadAttachment: DownloadThreadAttachment
    ) : DownloadListener {

        override fun onStart() {
            reducer(
                DownloadingThreadAttachment(threadAttachment.attachment),
                threadAttachment.attachment.filename
            )
        }

        override fun onDownloaded(downloadedFile: File) {
            reducer(
                DownloadedThreadAttachment(
                    attachment = threadAttachment.attachment,
                    downloadedFile = downloadedFile
                ), threadAttachment.attachment.filename
            )
        }

        override fun onError(throwable: Throwable) {
            // The error state holds only the throwable, so the reducer learns which attachment
            // failed from the filename argument alone.
            reducer(DownloadingError(throwable), threadAttachment.attachment.filename)
        }
    }

}
