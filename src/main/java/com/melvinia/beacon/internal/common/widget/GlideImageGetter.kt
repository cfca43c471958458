package com.melvinia.beacon.internal.common.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Supplies the images of HTML text shown in [textView]: each img source is loaded with Glide into a
 * placeholder drawable that starts empty, and once the image arrives it is scaled down to the
 * text width (never up) and the text is laid out again so the image takes its space.
 */
internal class GlideImageGetter(private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val placeholder = PlaceholderDrawable()
        // A blank source gets a placeholder with no bounds and no image, so it takes no space in
        // the text.
        if (source.isNullOrBlank()) {
            return placeholder
        }

        Glide.with(textView)
            .load(source)
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    // A drawable without an intrinsic size reports -1; clamping to 1 keeps the
                    // scale and the bounds positive.
                    val width = resource.intrinsicWidth.coerceAtLeast(1)
                    val height = resource.intrinsicHeight.coerceAtLeast(1)
                    val maxWidth = availableWidth()
                    // Only scales down. For example, a 1600 px wide image in an 800 px text area
                    // gets scale 0.5 and is drawn 800 px wide at half its height; a 400 px image
                    // keeps scale 1.
                    val scale = if (width > maxWidth) maxWidth.toFloat() / width else 1f
                    val scaledWidth = (width * scale).toInt()
                    val scaledHeight = (height * scale).toInt()

                    resource.setBounds(0, 0, scaledWidth, scaledHeight)
                    // The span takes its size from the placeholder's bounds, not the loaded
                    // image's, so these must be set before the text is set again.
                    placeholder.setBounds(0, 0, scaledWidth, scaledHeight)
                    placeholder.drawable = resource

                    // Setting the same text again makes the TextView measure the spans anew, now
                    // with the image's size.
                    textView.text = textView.text
                }

                // Once Glide clears the target, its image must not be drawn. The placeholder keeps
                // its bounds, so the space stays but is left empty.
                override fun onLoadCleared(placeholderDrawable: Drawable?) {
                    placeholder.drawable = null
                    textView.invalidate()
                }
            })

        return placeholder
    }

    private fun availableWidth(): Int {
        val width = textView.width - textView.paddingLeft - textView.paddingRight
        // Before the first layout the width is 0, so the screen width is the limit then.
        return if (width > 0) width else textView.resources.displayMetrics.widthPixels
    }

    /**
     * Stands in the text for an image that may not have loaded yet; it draws the loaded image, or
     * nothing before that.
     */
    private class PlaceholderDrawable : Drawable() {

        var drawable: Drawable? = null

        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {
            drawable?.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            drawable?.colorFilter = colorFilter
        }

        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = drawable?.opacity ?: PixelFormat.TRANSPARENT
    }
}
