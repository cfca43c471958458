package com.melvinia.beacon.internal.common.widget.refreshlayout

/**
 * Answers for the content of a [DelegatedSwipeRefreshLayout] whose scrolling view is not its
 * direct child.
 */
internal interface ViewDelegate {

    /**
     * True once the content can no longer scroll towards its top, so that a downward drag becomes
     * a pull to refresh; while it is false the drag belongs to the content.
     */
    fun isReadyForPull(): Boolean
}
