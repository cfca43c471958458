package com.melvinia.beacon.internal.domain.article

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconSuggestionArticle
import com.melvinia.beacon.internal.extensions.formatTextAsHtmlWithImages
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.relativeTime
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.extensions.tint
import com.melvinia.beacon.ui.R

/**
 * The opened articles as cards of a card stack: the last position is the card on top. Each card
 * shows the article's name, its HTML text and its related articles. A link in the text goes to
 * [openExternalLink] (the screen decides whether it is another article of the docs), a related
 * article to [openBeaconArticle], and the card's back button to [dismissArticle].
 */
internal class ArticleAdapter(
    private val context: Context,
    private val dismissArticle: (BeaconArticle) -> Unit,
    private val openExternalLink: (String) -> Unit,
    private val openBeaconArticle: (String) -> Unit,
    private val stringResolver: BeaconStrings,
    private val colours: BeaconColours
) : BaseAdapter() {

    /**
     * Bottom of the stack first: the last element is the card on top, and the one currentArticle
     * returns.
     */
    private val articles = mutableListOf<BeaconArticle>()

    /**
     * Puts the given articles at the bottom of the stack, one after the other, so the list is given
     * newest first: [B, A] leaves A at the bottom with B above it.
     */
    fun addAll(olderArticles: List<BeaconArticle>) {
        // Each insert at index 0 goes beneath the one before it, so the given order ends up
        // reversed in the stack.
        olderArticles.forEach { articles.add(0, it) }
        notifyDataSetChanged()
    }

    /**
     * Puts the article on top of the stack. The article already on top is replaced rather than
     * stacked twice, as when the same state is delivered again.
     */
    fun addArticle(article: BeaconArticle) {
        if (articles.isNotEmpty() && articles.last().id == article.id) {
            articles[articles.lastIndex] = article
        } else {
            articles.add(article)
        }
        notifyDataSetChanged()
    }

    /**
     * Removes the card of the given article, the top one when it is stacked more than once.
     */
    fun removeArticle(article: BeaconArticle) {
        // Matching uses the article's equals, while addArticle compares ids. A card is found here
        // only if an equal article was stacked.
        val index = articles.lastIndexOf(article)
        if (index >= 0) {
            articles.removeAt(index)
            notifyDataSetChanged()
        }
    }

    /**
     * The article on top of the stack, the one being read. Throws when the stack is empty.
     */
    fun currentArticle(): BeaconArticle = articles.last()

    override fun getCount(): Int = articles.size

    override fun getItem(position: Int): BeaconArticle = articles[position]

    /**
     * Ids are positions, so they shift whenever a card is removed or articles are added at the
     * bottom.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * A card already showing the same article is kept as it is, with its scroll position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val article = getItem(position)
        // A card is reused only when its tag equals the article at this position. Any other card
        // is replaced by a fresh one rather than rebound, so nothing from another article carries
        // over.
        if (convertView != null && convertView.tag == article) {
            return convertView
        }
        val card = LayoutInflater.from(context)
            .inflate(R.layout.hs_beacon_view_article_card, parent, false)
        bindCard(card, article)
        // Set after binding, because the next getView pass compares against it.
        card.tag = article
        return card
    }

    private fun bindCard(card: View, article: BeaconArticle) {
        val header = card.findViewById<View>(R.id.article_card_header)
        val back = card.findViewById<ImageButton>(R.id.article_card_back)
        val title = card.findViewById<TextView>(R.id.article_card_title)
        val updated = card.findViewById<TextView>(R.id.article_card_updated)
        val body = card.findViewById<TextView>(R.id.article_card_body)

        header.setBackgroundColor(colours.primaryColour())
        title.setTextColor(colours.toolbarTextColour())
        title.text = article.name
        // mutate gives this button its own drawable state, so the tint does not spread to other
        // views sharing the drawable.
        back.drawable?.mutate()?.tint(colours.toolbarTextColour())
        back.setOnClickListener { dismissArticle(article) }

        // A blank date hides the line rather than showing the label with no time.
        if (article.updatedAt.isBlank()) {
            updated.hide()
        } else {
            updated.text = stringResolver.lastUpdatedText() +
                article.updatedAt.relativeTime(stringResolver.justNowText())
            updated.show()
        }

        bindBody(body, article.text)
        bindRelated(card, article.related)
    }

    /**
     * The HTML is rendered with its images and lists, then every link is routed to
     * openExternalLink instead of the system's default handling.
     */
    private fun bindBody(body: TextView, html: String) {
        // The extension renders whatever text the view holds, so the raw HTML is set first.
        body.text = html
        body.formatTextAsHtmlWithImages()
        // Copied into a builder so spans can be removed and added whatever kind of text the
        // rendering left.
        val text = SpannableStringBuilder(body.text)
        // getSpans returns an array, so removing spans inside the loop does not disturb it.
        text.getSpans(0, text.length, URLSpan::class.java).forEach { urlSpan ->
            val start = text.getSpanStart(urlSpan)
            val end = text.getSpanEnd(urlSpan)
            val flags = text.getSpanFlags(urlSpan)
            // Taken before the span is removed. The click handler keeps only this string.
            val url = urlSpan.url
            text.removeSpan(urlSpan)
            // The new span covers the same range with the old flags. SPAN_EXCLUSIVE_EXCLUSIVE is
            // used when the old span had none.
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openExternalLink(url)
                }
            }, start, end, if (flags == 0) Spanned.SPAN_EXCLUSIVE_EXCLUSIVE else flags)
        }
        body.text = text
        // Without a LinkMovementMethod the ClickableSpans get no clicks.
        body.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun bindRelated(card: View, related: List<BeaconSuggestionArticle>) {
        val relatedTitle = card.findViewById<TextView>(R.id.article_card_related_title)
        val relatedContainer = card.findViewById<LinearLayout>(R.id.article_card_related)
        // Starts from an empty container, so only this article's related items are listed.
        relatedContainer.removeAllViews()

        // An entry without an id could not be opened, so it is not listed. When none remain, the
        // title and the list are both hidden.
        val relatedArticles = related.filter { it.id.isNotBlank() }
        if (relatedArticles.isEmpty()) {
            relatedTitle.hide()
            relatedContainer.hide()
            return
        }

        relatedTitle.text = stringResolver.relatedArticlesTitle()
        relatedArticles.forEach { relatedArticle ->
            val item = LayoutInflater.from(context)
                .inflate(R.layout.hs_beacon_view_article_related_item, relatedContainer, false) as TextView
            item.text = relatedArticle.name
            item.setTextColor(colours.primaryColour())
            item.setOnClickListener { openBeaconArticle(relatedArticle.id) }
            relatedContainer.addView(item)
        }
        relatedTitle.show()
        relatedContainer.show()
    }
}
