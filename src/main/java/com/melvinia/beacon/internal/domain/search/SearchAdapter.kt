/*
 * Binds article search results into rows for a LoadMoreAdapter that starts without its loading
 * row; the click on a row passes that row's article to the callback given to the constructor.
 */
package com.melvinia.beacon.internal.domain.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.pagination.LoadMoreAdapter
import com.melvinia.beacon.internal.core.model.BeaconArticleSearch
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.ui.R

/**
 * The article search results, one row per article with its name and preview; a loading row follows
 * them while the next page is fetched.
 */
internal class SearchAdapter(
    onItemClick: (BeaconArticleSearch) -> Unit,
    colours: BeaconColours
) : LoadMoreAdapter<BeaconArticleSearch>(
    itemClick = onItemClick,
    initialLoadingMore = false,
    beaconColours = colours
) {

    /**
     * Holds one row's two text views, looked up once when the row view is created and reused each
     * time the row is bound again.
     */
    class SearchViewHolder(view: View) : BaseViewHolder<BeaconArticleSearch>(view) {
        private val title: TextView = view.findViewById(R.id.search_item_title)
        private val preview: TextView = view.findViewById(R.id.search_item_preview)

        override fun bind(item: BeaconArticleSearch, onItemClick: (BeaconArticleSearch) -> Unit) {
            // The name is trimmed, so leading or trailing whitespace from the API does not shift
            // the title.
            title.text = item.name.trim()
            // Articles without a preview show their name alone.
            if (item.preview.isBlank()) {
                preview.hide()
            } else {
                preview.text = item.preview
                // A recycled row may have been hidden by an earlier article without a preview, so
                // it is shown again here.
                preview.show()
            }
            // The listener is set on every bind, so a recycled row reports the article it shows
            // now, not an earlier one.
            itemView.setOnClickListener { onItemClick(item) }
        }
    }

    /**
     * This layout id serves both as the content view type and as the layout inflated for each row.
     */
    override fun getContentViewType(): Int = R.layout.hs_beacon_view_search_item

    /**
     * The row is inflated with attachToRoot false, because the RecyclerView adds the view to the
     * parent itself.
     */
    override fun createContentViewHolder(parent: ViewGroup): BaseViewHolder<BeaconArticleSearch> =
        SearchViewHolder(
            LayoutInflater.from(parent.context).inflate(getContentViewType(), parent, false)
        )
}
