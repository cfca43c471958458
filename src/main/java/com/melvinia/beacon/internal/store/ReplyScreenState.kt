/*
 * One-off states of the reply screen, from idle to closing, along with whether a draft is left.
 */
package com.melvinia.beacon.internal.store

internal sealed interface ReplyScreenState {
    object Idle : ReplyScreenState
    object NothingToSend : ReplyScreenState
    object OpenFileSelector : ReplyScreenState
    data class CloseReplyScreen(val hasDraft: Boolean) : ReplyScreenState
}
