package com.melvinia.beacon.internal.extensions

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.util.Patterns
import androidx.core.text.HtmlCompat
import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeParseException
import kotlin.math.abs

/**
 * Parses HTML with paragraphs kept apart by blank lines, as message bodies are written.
 */
internal fun String.fromHtml(): CharSequence =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/**
 * Parses HTML with block elements separated by single line breaks, for short texts such as titles.
 */
internal fun String.fromHtmlCompact(): CharSequence =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * Blank text never counts as an email. Anything else must match the platform's email pattern in
 * full.
 */
internal fun String.isValidForEmail(): Boolean =
    isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Reads a configured colour such as "#1E90FF", "1E90FF", "#80FF0000" or the shorthand "#39F" (which
 * is "#3399FF"). Throws IllegalArgumentException for a value that is not a colour.
 */
internal fun String.parseColor(): Int {
    val value = trim()
    // Only one leading '#' is removed.
    val hex = if (value.startsWith("#")) value.substring(1) else value
    // Hex digits may be in either case. Any other character sends the value to Color.parseColor as
    // given, so names such as "red" still work.
    val isHex = hex.isNotEmpty() && hex.all { it.isDigit() || it.toLowerCase() in 'a'..'f' }
    return when {
        // Three or four digits are shorthand, with each digit doubled. "#39F" becomes "#3399FF",
        // and "#8F00" becomes "#88FF0000".
        isHex && (hex.length == 3 || hex.length == 4) ->
            Color.parseColor("#" + hex.map { "$it$it" }.joinToString(""))
        // Other lengths get their '#' back. Color.parseColor throws unless there are 6 or 8
        // digits.
        isHex -> Color.parseColor("#$hex")
        else -> Color.parseColor(value)
    }
}

/**
 * An editable copy of this text, so it can be assigned to an EditText.
 */
internal fun String.toSpannableStringBuilder(): SpannableStringBuilder = SpannableStringBuilder(this)

/**
 * True when this file name ends in one of the given extensions (compared without case). A name
 * without a dot, or ending with one, has no extension and matches nothing.
 */
internal fun String.isExtensionValid(extensions: List<String>): Boolean {
    val dot = lastIndexOf('.')
    // For example, "photo.JPG" has the extension "jpg", while "README" and "photo." have none.
    if (dot < 0 || dot == lastIndex) return false
    val extension = substring(dot + 1).toLowerCase()
    return extensions.any { it.toLowerCase() == extension }
}

/**
 * Turns an ISO-8601 timestamp ("2018-06-08T09:19:16.000Z" or with an offset) into a relative time
 * such as "5 min. ago" or "2 days ago". Anything within the last minute is [justNow]; a value that
 * is not a timestamp is returned unchanged.
 */
internal fun String.relativeTime(justNow: String): CharSequence {
    val time = parseEpochMillis() ?: return this
    val now = System.currentTimeMillis()
    // This holds for a minute either side of now, so slightly later times also read as just now.
    return if (abs(now - time) < DateUtils.MINUTE_IN_MILLIS) {
        justNow
    } else {
        // The result has minute resolution and abbreviated units, and wider gaps read in hours or
        // days.
        DateUtils.getRelativeTimeSpanString(
            time,
            now,
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        )
    }
}

/**
 * A UTC instant ending in "Z" is tried first, then a timestamp with an offset such as "+02:00".
 * The result is null when neither parses.
 */
private fun String.parseEpochMillis(): Long? {
    val value = trim()
    return try {
        Instant.parse(value).toEpochMilli()
    } catch (e: DateTimeParseException) {
        try {
            OffsetDateTime.parse(value).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
