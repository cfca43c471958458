package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconThreadUI

/**
 * hasMore: more pages of threads can be loaded. hasDraft: a reply to this conversation was saved
 * and not sent yet.
 */
internal sealed class ConversationViewState : ViewState {
    data class ThreadsLoaded(
        val subject: String,
        val threads: List<BeaconThreadUI>,
        val hasMore: Boolean,
        val hasDraft: Boolean
    ) : ConversationViewState()

    /**
     * A later page of threads, added after those already shown. Subject and hasDraft come only
     * with ThreadsLoaded.
     */
    data class MoreThreadsLoaded(
        val threads: List<BeaconThreadUI>,
        val hasMore: Boolean
    ) : ConversationViewState()
}
