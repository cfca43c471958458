/*
 * Generic screen states shared by stores. An error state logs its exception through Timber as soon
 * as it is built.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

internal sealed interface ViewState {
    object LoadingMore : ViewState
    object Empty : ViewState
    object Loading : ViewState
    object Content : ViewState
    open class ErrorState(val exception: Throwable) : ViewState {
        /**
         * Because logging runs in init, every ErrorState that is built, ThrowableError included,
         * logs its exception once.
         */
        init {
            Timber.e(exception)
        }

        fun isSdkInitException() = exception is SDKInitException
    }

    class ThrowableError(error: Throwable) : ErrorState(error)
}
