/*
 * A FrameLayout that shows one of three states at a time: a vertical list, a loading spinner or a
 * message panel. It inflates its children in onFinishInflate, then sets up the list's layout,
 * spacing and overscroll colour. Callers switch state through the show methods, and each one hides
 * the other child views. The child fields are set only in onFinishInflate, so bindAdapter and the
 * show methods need it to have run first.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R
import timber.log.Timber

internal class BeaconDataView : FrameLayout, KoinAccess {

    /**
     * Injected lazily from the current scope and read each time the list creates an edge effect.
     */
    private val beaconColours: BeaconColours by currentScope().inject()

    /**
     * Assigned in onFinishInflate; reading any of these three earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var messageView: BeaconMessageView
    lateinit var recyclerView: RecyclerView
    lateinit var loadingView: ProgressBar

    constructor(context: Context) : super(context)
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Attaches the layout's children to this view, so the findViewById lookups below can find
        // them.
        inflate(context, R.layout.hs_beacon_view_data_view, this)

        messageView = findViewById(R.id.beacon_data_message_view)
        recyclerView = findViewById(R.id.beacon_data_recycler_view)
        loadingView = findViewById(R.id.beacon_data_loading_view)

        // Has to run after the lookups, because it configures recyclerView.
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(ListPaddingDecoration(context))

        // Overscroll glow takes the Beacon primary colour; one effect is created per edge
        // direction.
        recyclerView.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                val edgeEffect = EdgeEffect(view.context)
                edgeEffect.color = beaconColours.primaryColour()
                return edgeEffect
            }
        }
    }

    /**
     * Binding an adapter also switches the view to the list state.
     */
    fun <VH : RecyclerView.ViewHolder> bindAdapter(adapter: RecyclerView.Adapter<VH>) {
        recyclerView.adapter = adapter
        showList()
    }

    /**
     * A direction of -1 checks upward scrolling, so this is true whenever the list is not at its
     * top.
     */
    fun canScroll(): Boolean {
        return ViewCompat.canScrollVertically(recyclerView, -1)
    }

    /**
     * The message view is filled in, and the spinner and list are hidden.
     */
    fun showEmpty(title: String, description: String) {
        messageView.setEmpty(title, description)
        loadingView.hide()
        recyclerView.hide()
    }

    fun showError(errorState: ViewState.ErrorState, retryCallback: (() -> Unit)?) {
        show()
        loadingView.hide()
        recyclerView.hide()
        messageView.setError(errorState, retryCallback)

        // The exception is logged only when Beacon logging is on; the UI shows the error either
        // way.
        if (Beacon.logsEnabled()) {
            Timber.w(errorState.exception, "Beacon errorState: ${errorState.exception.message}")
        }
    }

    fun showList() {
        show()
        loadingView.hide()
        messageView.hide()
        recyclerView.show()
    }

    fun showLoading() {
        show()
        loadingView.show()
        messageView.hide()
        recyclerView.hide()
    }

    // Spaces items by half the margin on each side, with a full margin at the list ends.
    class ListPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {

        val margin_in_dp = 8f

        /**
         * Converts dp to pixels; at a density of 2.0, this gives 16 px, so each half-margin is 8
         * px.
         */
        val margin =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        margin_in_dp,
                        context.resources.displayMetrics
                    )
                    .toInt()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)

            // Views with no adapter position keep zero offsets.
            if (position == RecyclerView.NO_POSITION) return

            // Two neighbouring items each add a half-margin, so the gap between them is one full
            // margin.
            outRect.top = margin / 2
            outRect.bottom = outRect.top

            // With three items at 16 px: item 0 gets top 16 and bottom 8, item 1 gets 8 and 8,
            // item 2 gets 8 and 16. A single item gets 16 on both sides.
            if (position == 0) outRect.top = margin
            // The null check comes first, so the !! that follows cannot throw.
            if (parent.adapter != null && position == parent.adapter!!.itemCount - 1) {
                outRect.bottom = margin
            }
        }
    }
}
