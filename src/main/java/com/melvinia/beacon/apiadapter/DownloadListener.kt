package com.melvinia.beacon.apiadapter

import java.io.File

/**
 * Progress of one attachment download: onStart, then onDownloaded with the saved file or onError.
 */
internal interface DownloadListener {
    fun onStart()

    fun onDownloaded(downloadedFile: File)

    /**
     * This ends the download in place of onDownloaded.
     */
    fun onError(throwable: Throwable)
}
