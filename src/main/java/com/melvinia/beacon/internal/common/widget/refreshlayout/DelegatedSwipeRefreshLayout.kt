package com.melvinia.beacon.internal.common.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * A SwipeRefreshLayout that asks a [ViewDelegate] whether its content can still scroll up, for
 * content (such as a list inside a wrapper view) that the layout cannot check by itself. Without
 * a delegate it behaves like SwipeRefreshLayout.
 */
internal class DelegatedSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    private var viewDelegate: ViewDelegate? = null

    fun setViewDelegate(viewDelegate: ViewDelegate?) {
        this.viewDelegate = viewDelegate
    }

    override fun canChildScrollUp(): Boolean {
        // The layout asks the opposite question: "can scroll up" is true exactly while the
        // delegate is not ready for a pull, and true blocks the refresh.
        return viewDelegate?.let { !it.isReadyForPull() } ?: super.canChildScrollUp()
    }
}
