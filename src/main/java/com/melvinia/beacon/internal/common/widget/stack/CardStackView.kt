package com.melvinia.beacon.internal.common.widget.stack

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.widget.Adapter
import android.widget.FrameLayout

/**
 * Shows the items of an [Adapter] as a stack of cards: the last position is the card on top, the
 * one the user reads; the cards below keep their views and state and come back into sight when the
 * cards above them are removed. Only the top card is visible and receives touches.
 */
internal class CardStackView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var adapter: Adapter? = null

    private val dataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            renderCards()
        }

        override fun onInvalidated() {
            renderCards()
        }
    }

    fun setAdapter(adapter: Adapter) {
        // Stops the old adapter from re-rendering this view.
        this.adapter?.unregisterDataSetObserver(dataSetObserver)
        this.adapter = adapter
        adapter.registerDataSetObserver(dataSetObserver)
        // Drops the old adapter's views first, so they are never offered to the new adapter as
        // convert views.
        removeAllViews()
        renderCards()
    }

    /**
     * Rebuilds the stack from the adapter, handing each position the view it had before as the
     * convert view, so unchanged cards below the top are reused rather than rebuilt.
     */
    private fun renderCards() {
        val adapter = adapter ?: return
        val previousTop = if (childCount > 0) getChildAt(childCount - 1) else null
        // Taken before the removal: position i is offered the view that was child i.
        val previousCards = (0 until childCount).map { getChildAt(it) }
        removeAllViews()

        val count = adapter.count
        for (position in 0 until count) {
            val card = adapter.getView(position, previousCards.getOrNull(position), this)
            // Later children draw above earlier ones, so the last position ends up on top.
            addView(card)
            val isTop = position == count - 1
            // Lower cards stay laid out but are not shown, and they receive no touches.
            card.visibility = if (isTop) View.VISIBLE else View.INVISIBLE
            card.importantForAccessibility = if (isTop) {
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            } else {
                // Lower cards and all their children are kept out of accessibility, so only the
                // top card is read.
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
            // Fades in only when the top card is a different view, so re-rendering an unchanged
            // stack does not flicker.
            if (isTop && card !== previousTop) {
                card.alpha = 0f
                card.animate().alpha(1f).setDuration(CARD_FADE_DURATION).start()
            } else {
                // A reused view may still have alpha 0 from an earlier fade, so it is reset to 1.
                card.alpha = 1f
            }
        }
    }

    private companion object {
        const val CARD_FADE_DURATION = 200L
    }
}
