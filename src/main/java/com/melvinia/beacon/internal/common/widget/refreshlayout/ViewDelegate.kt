package com.melvinia.beacon.internal.common.widget.refreshlayout

/**
 * Answers for the content of a [DelegatedSwipeRefreshLayout] whose scrolling view is not its
 * direct child.
 */
internal interface ViewDelegate {

    /**
     * True while the content can still scroll towards its top, that is, while a downward drag
     * belongs to the content. Only when it is false does the drag become a pull to refresh.
     */
    fun isReadyForPull(): Boolean
}
