/*
 * Shows the threads of one conversation as a paged list on top of LoadMoreAdapter, which starts in
 * the loading-more state. ThreadViewHolder binds each BeaconThreadUI into an inflated row in a
 * fixed order: the sent-by label text, then the author views chosen by author type, then the
 * relative date, the body and the attachment rows. Each view a row can show is either set or
 * hidden on every bind, so a recycled holder does not leave the previous thread's content showing.
 * Taps on attachments go back to the caller together with the conversation id.
 */
package com.melvinia.beacon.internal.domain.conversation

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.common.pagination.LoadMoreAdapter
import com.melvinia.beacon.internal.common.widget.BeaconAvatarView
import com.melvinia.beacon.internal.extensions.formatTextAsHtmlWithImages
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.relativeTime
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconAttachment
import com.melvinia.beacon.internal.model.BeaconThreadAuthor
import com.melvinia.beacon.internal.model.BeaconThreadUI
import com.melvinia.beacon.ui.R

/**
 * Keeps the conversation id, attachment callback and strings only to pass them into each holder it
 * creates; it does no binding itself.
 */
internal class ConversationThreadAdapter(
    private val conversationId: String,
    private val attachmentClick: (BeaconAttachment, String) -> Unit,
    beaconColours: BeaconColours,
    private val stringResolver: BeaconStrings
) : LoadMoreAdapter<BeaconThreadUI>(
    itemClick = {}, // Clicks on threads are ignored.
    initialLoadingMore = true,
    beaconColours = beaconColours
) {

    class ThreadViewHolder(
        private val view: View,
        private val attachmentClick: (BeaconAttachment, String) -> Unit,
        private val conversationId: String,
        private val stringResolver: BeaconStrings
    ) : BaseViewHolder<BeaconThreadUI>(view) {

        /**
         * Child views are looked up once, when the holder is created, and reused for every later
         * bind of the recycled row.
         */
        private val ownerImage: BeaconAvatarView = itemView.findViewById(R.id.conversation_owner_image)
        private val ownerLabel: TextView = itemView.findViewById(R.id.conversation_owner_label)
        private val sentLabel: TextView = itemView.findViewById(R.id.conversation_thread_sent)
        private val dateLabel: TextView = itemView.findViewById(R.id.conversation_thread_date)
        private val bodyView: TextView = itemView.findViewById(R.id.conversation_thread_body)
        private val attachmentsContainer: LinearLayout = itemView.findViewById(R.id.conversation_attachments)

        private fun bindDate(date: String) {
            dateLabel.text = date.relativeTime(stringResolver.justNowText())
        }

        private fun bindBody(body: String) {
            // Only an empty string hides the body; a body of spaces is not empty and is still
            // shown.
            if (body.isEmpty()) {
                bodyView.hide()
            } else {
                bodyView.text = body

                // Set it to be able to click on links.
                bodyView.movementMethod = LinkMovementMethod.getInstance()

                bodyView.formatTextAsHtmlWithImages()
                bodyView.show()
            }
        }

        private fun bindAttachments(
            attachments: List<BeaconAttachment>,
            attachmentClick: (BeaconAttachment, String) -> Unit,
            conversationId: String
        ) {
            if (attachments.isNotEmpty()) {
                // Rows from an earlier bind of this recycled holder are removed first, so binding
                // two attachments after three leaves two rows, not five. With no attachments the
                // container is only hidden, not cleared.
                attachmentsContainer.removeAllViews()
                // Each row is inflated with attachToRoot false, so addView below adds it exactly
                // once; the layout's root must be an AppCompatTextView or the cast throws
                // ClassCastException.
                attachments.forEach { attachment ->
                    val attachmentView = LayoutInflater.from(view.context).inflate(
                        R.layout.hs_beacon_view_conversation_attachment,
                        attachmentsContainer,
                        false
                    ) as AppCompatTextView

                    attachmentView.text = attachment.filename
                    // Each listener captures its own attachment, so a tap reports that row's file.
                    attachmentView.setOnClickListener {
                        attachmentClick.invoke(attachment, conversationId)
                    }

                    attachmentsContainer.addView(attachmentView)
                }

                attachmentsContainer.show()
            } else {
                attachmentsContainer.hide()
            }
        }

        /**
         * Joins the received and waiting texts with a space and bolds only the first part: if
         * receivedText has 8 characters, span 0..8 is bold and the rest stays plain.
         */
        private fun setSentByLabel() {
            val combinedText = stringResolver.receivedText() + " " + stringResolver.waitingForAnswerText()
            SpannableStringBuilder(combinedText).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, stringResolver.receivedText().length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
            }.also {
                sentLabel.text = it
            }
        }

        private fun bindCustomerAuthor(customer: BeaconThreadAuthor.Customer) {
            // We shouldn't show 'received at' if we have a author
            sentLabel.hide()
            ownerImage.renderOrInitials(customer.initials, customer.image)
            ownerImage.show()

            val name = customer.name
            // A customer with no name shows the avatar but no label.
            if (name != null) {
                ownerLabel.text = name
                ownerLabel.show()
            } else {
                ownerLabel.hide()
            }
        }

        private fun bindSelfAuthor(showSentBy: Boolean) {
            ownerImage.hide()
            // ownerLabel is shown here as well, since a recycled holder may have hidden it.
            ownerLabel.text = stringResolver.youText()
            ownerLabel.show()

            // showSentBy is true only for the row at adapter position 0, so the received label
            // appears only on the first thread, and only when that thread's author is Self.
            if (showSentBy) {
                sentLabel.show()
            } else {
                sentLabel.hide()
            }
        }

        private fun hideAuthor() {
            sentLabel.hide()
            ownerImage.hide()
            ownerLabel.hide()
        }

        private fun isFirstPosition(position: Int): Boolean {
            // adapterPosition is RecyclerView.NO_POSITION (-1) when the holder has no position,
            // which also gives false here.
            return position == 0
        }

        override fun bind(thread: BeaconThreadUI, itemClick: (item: BeaconThreadUI) -> Unit) {
            // The label text is rebuilt on every bind, but it is only visible when bindSelfAuthor
            // shows it for the thread at position 0.
            setSentByLabel()
            when (val author = thread.author) {
                is BeaconThreadAuthor.Self -> bindSelfAuthor(isFirstPosition(adapterPosition))
                is BeaconThreadAuthor.Customer -> bindCustomerAuthor(author)
                is BeaconThreadAuthor.Unknown -> hideAuthor()
            }

            bindDate(thread.createdAt)
            bindBody(thread.body)
            bindAttachments(thread.attachments, attachmentClick, conversationId)
        }
    }

    // The row layout's resource id doubles as the content view type, and createContentViewHolder
    // inflates that same layout.
    override fun getContentViewType(): Int {
        return R.layout.hs_beacon_view_conversation_item
    }

    override fun createContentViewHolder(parent: ViewGroup): BaseViewHolder<BeaconThreadUI> {
        return ThreadViewHolder(
            LayoutInflater.from(parent.context).inflate(getContentViewType(), parent, false),
            attachmentClick,
            conversationId,
            stringResolver
        )
    }
}
