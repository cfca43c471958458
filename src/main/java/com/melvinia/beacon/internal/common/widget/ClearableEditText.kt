/*
 * Keeps the clear icon in the end compound-drawable slot exactly while there is text, updating it
 * after every change. Touches that land in that slot's area are treated as presses of the icon
 * rather than as text input.
 */
package com.melvinia.beacon.internal.common.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import com.melvinia.beacon.internal.extensions.afterTextChanged

/**
 * An EditText with a clear button at its end: the button shows while there is text, and tapping it
 * empties the field. The other compound drawables set in the layout are kept.
 */
internal class ClearableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * Wrapped and mutated so the hint-colour tint stays off the shared system drawable; sized as a
     * square of 1.25 times the text size, so 16px text gives a 20px icon.
     */
    private val clearIcon: Drawable? =
        ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel)?.let { icon ->
            DrawableCompat.wrap(icon).mutate().also { wrapped ->
                DrawableCompat.setTint(wrapped, currentHintTextColor)
                val size = (textSize * ICON_SCALE).toInt()
                wrapped.setBounds(0, 0, size, size)
            }
        }

    init {
        updateClearIcon()
        afterTextChanged { updateClearIcon() }
    }

    private fun updateClearIcon() {
        // The init block runs after the superclass constructor, which may already set text.
        val icon = clearIcon ?: return
        val drawables = compoundDrawablesRelative
        val end = if (text.isNullOrEmpty()) null else icon
        // The identity check skips resetting the drawables when the slot already holds the right
        // one, as on most keystrokes.
        if (drawables[2] !== end) {
            setCompoundDrawablesRelative(drawables[0], drawables[1], end, drawables[3])
        }
    }

    private fun isOnClearIcon(event: MotionEvent): Boolean {
        val icon = compoundDrawablesRelative[2] ?: return false
        // Icon width plus drawable padding plus end padding, measured from the left edge in RTL
        // and from the right edge otherwise.
        val touchArea = icon.bounds.width() + compoundDrawablePadding + paddingEnd
        return if (ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            event.x <= touchArea
        } else {
            event.x >= width - touchArea
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event in that area is consumed so the text never sees it, but only ACTION_UP
        // clears; the resulting text change then removes the icon.
        if (!text.isNullOrEmpty() && isOnClearIcon(event)) {
            if (event.action == MotionEvent.ACTION_UP) {
                setText("")
            }
            return true
        }
        return super.onTouchEvent(event)
    }

    private companion object {
        const val ICON_SCALE = 1.25f
    }
}
