package com.melvinia.beacon.internal.extensions

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import org.xml.sax.XMLReader
import java.util.ArrayDeque
import java.util.Deque

/**
 * Draws HTML lists (ul, ol, li, nested too) as indented lines starting with a bullet or a number.
 *
 * From API 24 Html renders ul and li itself, without numbers or nesting, and never hands them to a
 * TagHandler; [replaceHtmlListTagsWithCustomListTags] therefore renames the list tags first so they
 * reach this handler. The plain names are handled as well, for the versions that pass them through.
 */
internal class HtmlListTagHandler : Html.TagHandler {

    /** One entry per open list, innermost first; the index counts items of an ordered list. */
    private class ListLevel(val ordered: Boolean, var index: Int = 0)

    /**
     * Marks where an item starts, so its indentation span can cover it once it closes. An item
     * inside another one lies under both spans, so each nesting level adds one indent.
     */
    private class ItemStart

    /**
     * A list is pushed on an opening ul or ol and popped on its close. A close with no open list
     * is ignored.
     */
    private val lists: Deque<ListLevel> = ArrayDeque()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader?) {
        // Tag names match without case. Any other tag is left to Html.
        when (tag.toLowerCase()) {
            UL, CUSTOM_UL -> handleList(opening, ordered = false, output = output)
            OL, CUSTOM_OL -> handleList(opening, ordered = true, output = output)
            LI, CUSTOM_LI -> handleItem(opening, output)
        }
    }

    private fun handleList(opening: Boolean, ordered: Boolean, output: Editable) {
        if (opening) {
            lists.push(ListLevel(ordered))
        } else if (lists.isNotEmpty()) {
            lists.pop()
        }
        // Lists begin and end on a line of their own.
        ensureLineBreak(output)
    }

    private fun handleItem(opening: Boolean, output: Editable) {
        if (opening) {
            // Each item starts on a fresh line, before its marker.
            ensureLineBreak(output)
            val list = lists.peek()
            val marker = when {
                list == null -> BULLET
                list.ordered -> {
                    // The index is counted before use, so the first item of an ordered list reads
                    // "1. ". An item outside any list gets a bullet.
                    list.index++
                    "${list.index}. "
                }
                else -> BULLET
            }
            val start = output.length
            output.append(marker)
            // This zero-length mark records where the item began, so it can be found again when
            // the item closes.
            output.setSpan(ItemStart(), start, start, Spanned.SPAN_MARK_MARK)
        } else {
            ensureLineBreak(output)
            // A close with no open item changes nothing.
            val mark = lastItemStart(output) ?: return
            val start = output.getSpanStart(mark)
            output.removeSpan(mark)
            val end = output.length
            // A mark no longer in the text reports -1 and gets no span.
            if (start in 0 until end) {
                output.setSpan(
                    LeadingMarginSpan.Standard(INDENT_PER_LEVEL),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * The mark starting last belongs to the innermost open item, since the marks of closed items
     * are removed.
     */
    private fun lastItemStart(output: Editable): ItemStart? =
        output.getSpans(0, output.length, ItemStart::class.java).maxByOrNull { output.getSpanStart(it) }

    private fun ensureLineBreak(output: Editable) {
        // No break is added at the very start of the text or after one already there, so no blank
        // lines appear.
        if (output.isNotEmpty() && output[output.length - 1] != '\n') {
            output.append('\n')
        }
    }

    companion object {
        private const val UL = "ul"
        private const val OL = "ol"
        private const val LI = "li"
        private const val CUSTOM_UL = "beacon_ul"
        private const val CUSTOM_OL = "beacon_ol"
        private const val CUSTOM_LI = "beacon_li"
        private const val BULLET = "• "
        /**
         * This is in pixels, as LeadingMarginSpan takes it. An item nested once lies under two
         * spans, 60 in all.
         */
        private const val INDENT_PER_LEVEL = 30

        /**
         * The name must be followed by whitespace or '>', so "<link>" is not taken for li.
         */
        private val listTagPattern = Regex("<(/?)(ul|ol|li)(\\s[^>]*)?>", RegexOption.IGNORE_CASE)

        /**
         * Renames ul, ol and li tags (opening and closing, attributes dropped) to the custom names
         * this handler draws, e.g. "<ul><li>a</li></ul>" becomes
         * "<beacon_ul><beacon_li>a</beacon_li></beacon_ul>".
         */
        fun replaceHtmlListTagsWithCustomListTags(html: String): String =
            listTagPattern.replace(html) { match ->
                val closing = match.groupValues[1]
                // The name is lower-cased so that "<UL>" also becomes "<beacon_ul>", which
                // handleTag matches.
                val name = match.groupValues[2].toLowerCase()
                "<$closing$CUSTOM_PREFIX$name>"
            }

        private const val CUSTOM_PREFIX = "beacon_"
    }
}
