/*
 * Kotlin extension functions that paint buttons, images, progress bars, text and floating action
 * buttons with the Beacon colours from a BeaconColours instance, set RecyclerView item margins in
 * dp, render HTML text with images and clickable links, and show snackbars or hide the keyboard.
 * The margin helpers all convert through Float.toPixels. The colour helpers share Drawable.tint
 * and the luminance check, which decides when the primary colour is too light to show against a
 * light background.
 */
package com.melvinia.beacon.internal.extensions

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Spannable
import android.text.Spanned
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.widget.GlideImageGetter
import com.melvinia.beacon.ui.R
import kotlin.math.roundToInt

/**
 * Compared against a brightness value on the 0 to 255 channel scale, so 138 sits a little above
 * the middle.
 */
private const val luminanceThreshold = 138

/**
 * Both branches return Unit. An existing background keeps its shape and is only tinted, while a
 * missing one becomes a flat ColorDrawable in the primary colour.
 */
fun Button.applyBeaconColor(beaconColours: BeaconColours) =
    if (background != null) {
        DrawableCompat.setTint(background, beaconColours.primaryColour())
    } else {
        background = ColorDrawable(beaconColours.primaryColour())
    }

fun ImageView.applyBeaconColor(beaconColours: BeaconColours) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(beaconColours.primaryColour()))
}

fun ProgressBar.applyBeaconColor(beaconColours: BeaconColours) {
    indeterminateTintList = ColorStateList.valueOf(beaconColours.primaryColour())
}

fun FloatingActionButton.applyBeaconColor(beaconColours: BeaconColours) {
    val primaryColor = beaconColours.primaryColour()
    val textColor = beaconColours.toolbarTextColour()
    // The button body takes the primary colour and the icon takes the toolbar text colour, so the
    // icon stays readable on the body.
    contentBackground.tint(primaryColor)
    drawable.tint(textColor)
}

fun ImageView.applyBeaconColorWhenOnLightBackground(beaconColours: BeaconColours) {
    with(beaconColours) {
        // Pure yellow (255,255,0) rounds to 226, which is at least 138, so it is too light and the
        // toolbar text colour is used. Pure blue (0,0,255) rounds to 29, so the primary colour is
        // kept.
        val color = if (primaryColour().isLuminanceMoreThanVisualThreshold()) toolbarTextColour() else primaryColour()
        ImageViewCompat.setImageTintList(this@applyBeaconColorWhenOnLightBackground, ColorStateList.valueOf(color))
    }
}

fun TextView.applyBeaconTextColour(beaconColours: BeaconColours) {
    setTextColor(beaconColours.toolbarTextColour())
}

fun ViewGroup.changeMarginBottom(bottom: Float) {
    // This throws ClassCastException unless the view's params are RecyclerView.LayoutParams.
    // setMargins also zeroes the other three sides, so each changeMargin call replaces any margin
    // set before it.
    val params = layoutParams as RecyclerView.LayoutParams
    params.setMargins(0, 0, 0, bottom.toPixels(resources))
    // The params are assigned back so the view requests a new layout with the changed margin.
    layoutParams = params
}

fun ViewGroup.changeMarginLeft(left: Float) {
    val params = layoutParams as RecyclerView.LayoutParams
    params.setMargins(left.toPixels(resources), 0, 0, 0)
    layoutParams = params
}

fun ViewGroup.changeMarginRight(right: Float) {
    val params = layoutParams as RecyclerView.LayoutParams
    params.setMargins(0, 0, right.toPixels(resources), 0)
    layoutParams = params
}

fun ViewGroup.changeMarginTop(top: Float) {
    val params = layoutParams as RecyclerView.LayoutParams
    params.setMargins(0, top.toPixels(resources), 0, 0)
    layoutParams = params
}

fun TextView.formatTextAsHtmlWithImages() {
    // Null or empty text is left untouched.
    if (!text.isNullOrEmpty()) {
        val imageGetter = GlideImageGetter(this)
        // On API N and above, list tags are rewritten before parsing. Below that the raw text is
        // parsed, but the same tag handler is still passed.
        val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this.text.toString()) to HtmlListTagHandler()
        } else {
            this.text.toString() to HtmlListTagHandler()
        }
        val spanned = HtmlCompat.fromHtml(htmlText.first, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, htmlText.second)

        // The HTML link spans and their positions are captured here, before Linkify replaces the
        // URL spans, so they can be restored later.
        val htmlLinks = spanned.getSpans(0, spanned.length, URLSpan::class.java)
            .map { Triple(it, spanned.getSpanStart(it), spanned.getSpanEnd(it)) }

        this.text = spanned
        // Links are added after the HTML is parsed, so plain URLs in the rendered text also become
        // clickable. Linkify drops the URL spans it did not find itself: the HTML's links are put back.
        LinkifyCompat.addLinks(this, Linkify.ALL)
        (this.text as? Spannable)?.let { linked ->
            htmlLinks.forEach { (span, start, end) -> linked.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
    }
}

fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

// Weighted sum of the colour channels, rounded and compared against the threshold
fun Int.isLuminanceMoreThanVisualThreshold() =
    Math.rint((Color.red(this) * 299.0 + Color.green(this) * 587.0 + Color.blue(this) * 114.0) / 1000.0) >= luminanceThreshold

fun Button.setEnabledAndApplyBackgroundColor(enabled: Boolean, beaconColours: BeaconColours) {
    isEnabled = enabled

    if (enabled) {
        applyBeaconColor(beaconColours = beaconColours)
    } else {
        // The enabled path reuses applyBeaconColor. This path only tints the existing background
        // with the disabled colour resource.
        DrawableCompat.setTint(background, ContextCompat.getColor(context, R.color.hs_beacon_button_disabled_bg))
    }
}

/**
 * The full-size bitmap is decoded on the calling thread, then centre-cropped and scaled to the
 * thumbnail dimensions. getDimension already returns pixels, and toInt truncates them.
 */
fun ImageView.setThumbnailFromURI(uri: Uri, context: Context) {
    setImageBitmap(
        ThumbnailUtils.extractThumbnail(
            MediaStore.Images.Media.getBitmap(
                context.contentResolver,
                uri
            ),
            context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_width).toInt(),
            context.resources.getDimension(R.dimen.hs_beacon_message_attachment_thumbnail_height).toInt()
        )
    )

}

fun View.snack(@StringRes messageRes: Int, length: Int = Snackbar.LENGTH_SHORT) {
    Snackbar.make(this, resources.getString(messageRes), length).show()
}

fun View.snack(message: String, length: Int = Snackbar.LENGTH_SHORT) {
    Snackbar.make(this, message, length).show()
}

fun Drawable.tint(@ColorInt color: Int) {
    // SRC_ATOP paints the colour only where the drawable is opaque, so the icon's shape and
    // transparency are kept.
    this.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

fun Menu.tintItems(@ColorInt color: Int) {
    (0 until size()).forEach {
        getItem(it).icon?.apply {
            // Without mutate, tinting could change the shared drawable state and tint the same
            // icon everywhere it is loaded from that resource. Items with no icon are skipped.
            mutate()
            tint(color)
        }
    }
}

/**
 * Converts dp to whole pixels: 8f at density 2.625 gives 21.0, which rounds to 21.
 */
fun Float.toPixels(resources: Resources) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP,
    this, resources.displayMetrics
).roundToInt()
