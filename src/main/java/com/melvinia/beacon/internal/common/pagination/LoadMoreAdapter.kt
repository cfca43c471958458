package com.melvinia.beacon.internal.common.pagination

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.ui.R

/**
 * Adapter for a paged list that shows one extra loading row after the content while more pages are
 * fetched.
 */
internal abstract class LoadMoreAdapter<T>(
    private val itemClick: (T) -> Unit,
    initialLoadingMore: Boolean,
    private val beaconColours: BeaconColours
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<T>()
    private var loadingMore = initialLoadingMore

    abstract fun createContentViewHolder(parent: ViewGroup): BaseViewHolder<T>
    abstract fun getContentViewType(): Int
    abstract class BaseViewHolder<U>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: U, onItemClick: (U) -> Unit)
    }

    fun addItems(moreResults: List<T>) {
        // The last content row, taken before the add; a visible loading row stays after the new
        // rows, so with 10 items the new range starts at 10 whether or not the row shows.
        val lastPosition = items.size - 1
        items.addAll(moreResults)

        // With no rows or a single row there is no stable anchor, so the whole list is refreshed.
        if (lastPosition < 1) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(lastPosition + 1, moreResults.size)
        }
    }

    private fun getItem(position: Int): T {
        return items[position]
    }

    private fun getLastPosition(): Int = itemCount - 1
    private fun isLoadingMore(): Boolean = loadingMore

    fun hideLoadingMore() {
        // Only a showing row is removed. Its position is taken while the count still includes it,
        // so with 10 items the row at 10 is the one reported.
        if (!loadingMore) return
        val loadingPosition = getLastPosition()
        this.loadingMore = false
        this.notifyItemRemoved(loadingPosition)
    }

    fun showLoadingMore() {
        // The flag is set first, so the count already includes the loading row and the last
        // position is that row's index. A row already showing is not added twice.
        if (loadingMore) return
        this.loadingMore = true
        this.notifyItemInserted(getLastPosition())
    }

    override fun getItemCount(): Int {
        // The loading row adds one to the count but is never in items, so getItem must not be
        // called for it.
        return items.size + (if (isLoadingMore()) 1 else 0)
    }

    override fun getItemViewType(position: Int): Int {
        // Only the final position is the loading row, and only while loading; every other position
        // is content.
        return if (isLoadingMore() && position == getLastPosition()) {
            R.layout.hs_beacon_view_list_loading_more_item
        } else getContentViewType()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Relies on the loading layout id differing from getContentViewType, or content rows would
        // be bound as loading rows.
        val isItemView = getItemViewType(position) == getContentViewType()

        if (isItemView) {
            val item: T = getItem(position)
            (holder as BaseViewHolder<T>).bind(item, itemClick)
        } else {
            (holder as LoadingViewHolder).applyColours()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == getContentViewType()) {
            createContentViewHolder(parent)
        } else {
            val view = inflater.inflate(R.layout.hs_beacon_view_list_loading_more_item, parent, false)
            LoadingViewHolder(view, beaconColours)
        }
    }

    class LoadingViewHolder(view: View, private val beaconColours: BeaconColours) :
        RecyclerView.ViewHolder(view) {
        private val progressBar: ProgressBar = view.findViewById(R.id.beacon_list_loading)

        fun applyColours() {
            progressBar.isIndeterminate = true
            progressBar.applyBeaconColor(beaconColours)
        }
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the live backing list, not a copy, so later adds and clears show through it.
     */
    fun getItems(): List<T> = items
}
