package com.melvinia.beacon.internal.api

import okhttp3.ResponseBody

/**
 * Reports a thread attachment download: onStart first, then either the unread body (which the
 * callback must consume and close) or the failure.
 */
interface AttachmentCallback {
    fun onStart()

    fun onResponse(body: ResponseBody)

    /**
     * Called in place of onResponse, and it ends the download.
     */
    fun onError(throwable: Throwable)
}
