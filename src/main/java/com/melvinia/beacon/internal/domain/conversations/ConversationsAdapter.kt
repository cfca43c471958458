/*
 * Provides the paged list with its content rows: LoadMoreAdapter receives the row layout and a
 * factory for view holders, and each holder fills its views from one conversation preview. The
 * loading row is off at first (initialLoadingMore is false) until a further page is requested.
 */
package com.melvinia.beacon.internal.domain.conversations

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.common.pagination.LoadMoreAdapter
import com.melvinia.beacon.internal.common.widget.BeaconAvatarView
import com.melvinia.beacon.internal.extensions.fromHtmlCompact
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.relativeTime
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import com.melvinia.beacon.internal.model.BeaconThreadAuthor
import com.melvinia.beacon.ui.R

/**
 * The previous conversations, one row each with its subject, the preview of its last thread, when
 * that thread was written and by whom, and how many threads it has. A loading row follows them
 * while the next page is fetched.
 */
internal class ConversationsAdapter(
    itemClick: (BeaconConversationPreview) -> Unit,
    colours: BeaconColours,
    private val stringResolver: BeaconStrings
) : LoadMoreAdapter<BeaconConversationPreview>(
    itemClick = itemClick,
    initialLoadingMore = false,
    beaconColours = colours
) {

    /**
     * Each view is looked up once, when the holder is created, and reused every time bind fills
     * the row again.
     */
    class ConversationViewHolder(
        view: View,
        private val stringResolver: BeaconStrings
    ) : BaseViewHolder<BeaconConversationPreview>(view) {
        private val avatar: BeaconAvatarView = view.findViewById(R.id.conversations_item_avatar)
        private val subject: TextView = view.findViewById(R.id.conversations_item_subject)
        private val preview: TextView = view.findViewById(R.id.conversations_item_preview)
        private val date: TextView = view.findViewById(R.id.conversations_item_date)
        private val threadCount: TextView = view.findViewById(R.id.conversations_item_thread_count)

        /**
         * Rows are recycled, so every view is set on each call; the else branches hide the avatar
         * and count so a row cannot keep what the previous conversation showed.
         */
        override fun bind(
            item: BeaconConversationPreview,
            onItemClick: (BeaconConversationPreview) -> Unit
        ) {
            val lastThread = item.lastThread
            subject.text = item.subject
            preview.text = lastThread.preview.fromHtmlCompact()
            date.text = lastThread.createdAt.relativeTime(stringResolver.justNowText())

            // The avatar is the author of the last thread; a thread written from this device shows
            // none.
            val author = lastThread.createdBy?.toAuthor()
            // A null createdBy gives a null author, which fails this check, so the avatar is
            // hidden then too.
            if (author is BeaconThreadAuthor.Customer) {
                avatar.renderOrInitials(author.initials, author.image)
                avatar.show()
            } else {
                avatar.hide()
            }

            // A count of zero or less hides the count view; a count of 3 shows "3".
            if (item.threadCount > 0) {
                threadCount.text = item.threadCount.toString()
                threadCount.show()
            } else {
                threadCount.hide()
            }
            // The listener is replaced on each bind, so a click reports the conversation now
            // bound, not one shown earlier in this row.
            itemView.setOnClickListener { onItemClick(item) }
        }
    }

    /**
     * The layout id serves as the content view type, and createContentViewHolder inflates that
     * same layout.
     */
    override fun getContentViewType(): Int = R.layout.hs_beacon_view_conversations_item

    override fun createContentViewHolder(
        parent: ViewGroup
    ): BaseViewHolder<BeaconConversationPreview> = ConversationViewHolder(
        LayoutInflater.from(parent.context).inflate(getContentViewType(), parent, false),
        stringResolver
    )
}
