/*
 * Holds what a store publishes: a one-shot SingleLiveEvent for reply-screen states and a
 * MutableLiveData for general view states. Subclasses publish through the two open post methods.
 */
package com.melvinia.beacon.internal.store

import androidx.lifecycle.MutableLiveData

internal abstract class BaseStore : Store {

    override fun getState(): SingleLiveEvent<ReplyScreenState> = replyViewStateLiveData

    private val replyViewStateLiveData = SingleLiveEvent<ReplyScreenState>()

    val viewStateLiveData = MutableLiveData<ViewState>()

    override fun getStateLiveData(): MutableLiveData<ViewState> = viewStateLiveData

    /**
     * postValue may be called from any thread. If several posts land before the main thread runs,
     * only the last value is delivered.
     */
    open fun postReplyViewState(viewState: ReplyScreenState) {
        replyViewStateLiveData.postValue(viewState)
    }

    open fun postViewState(viewState: ViewState) {
        viewStateLiveData.postValue(viewState)
    }
}
