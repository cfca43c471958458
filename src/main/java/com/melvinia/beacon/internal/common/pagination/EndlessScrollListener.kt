/*
 * Asks a subclass to load the next page once the last visible row comes within three rows of the
 * end of the list. A loading flag blocks repeat requests until finishLoading or reset clears it.
 * stop turns off requests until reset is called.
 */
package com.melvinia.beacon.internal.common.pagination

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    private var currentPage = 0
    private var isLoading = false
    private val visibleThreshold = 3
    private var hasMore = true
    private val startPage = 1

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    fun stop() {
        isLoading = false
        hasMore = false
    }

    fun reset() {
        currentPage = startPage
        isLoading = false
        hasMore = true
    }

    fun finishLoading() {
        isLoading = false
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        if (view.adapter == null) {
            return
        }

        if (!hasMore) {
            return
        }

        // With 20 rows and the last visible row at 17, 17 + 3 = 20 is not above 20, so nothing
        // loads; at 18 it does. An adapter with three rows or fewer never triggers a load.
        if (!isLoading && lastVisibleItemPosition + visibleThreshold > totalItemCount &&
            view.adapter!!.itemCount > visibleThreshold
        ) {
            // The page starts at 0, so the first request is page 1. reset sets it to startPage, so
            // the first request after reset is page 2.
            currentPage++
            onLoadMore(currentPage, totalItemCount, view)
            isLoading = true
        }
    }
}
