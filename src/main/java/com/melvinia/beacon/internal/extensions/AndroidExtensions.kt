/*
 * View helpers for visibility, fade animations, app bar collapse and expand, Glide image loading
 * and EditText text watching. Both fades take their duration from the platform's short animation
 * time and start the incoming view fully transparent but visible. addTextWatcher adapts optional
 * lambdas to a TextWatcher and returns it, and afterTextChanged is a shorthand over it.
 * typingListener reports typing state through its callback with a timer that restarts on every
 * edit.
 */
package com.melvinia.beacon.internal.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.google.android.material.appbar.AppBarLayout

/**
 * Returns the watcher created by addTextWatcher, so the caller can remove it later.
 */
internal fun EditText.afterTextChanged(action: (editable: Editable)-> Unit) = addTextWatcher(afterTextChanged = action)

/**
 * Each callback is optional, and a null callback makes the matching event a no-op.
 */
internal fun EditText.addTextWatcher(
    beforeTextChanged: ((text: CharSequence, start: Int, count: Int, after: Int) -> Unit)? = null,
    onTextChanged: ((text: CharSequence, start: Int, before: Int, count: Int) -> Unit)? = null,
    afterTextChanged: ((editable: Editable) -> Unit)? = null
): TextWatcher {
    val watcher = object : TextWatcher  {
        override fun afterTextChanged(s: Editable) {
            afterTextChanged?.invoke(s)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            beforeTextChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            onTextChanged?.invoke(s, start, before, count)
        }
    }
    this.addTextChangedListener(watcher)
    // Keeping this reference is the only way to detach the watcher later with
    // removeTextChangedListener.
    return watcher
}

/**
 * Animates the bar to its collapsed state rather than jumping there.
 */
internal fun AppBarLayout.collapse() = setExpanded(false, true)

internal fun View.crossfade(hiding: View) {
    // This view fades in while hiding fades out over the same duration, so the two swap places
    // smoothly.
    val shortAnimationDuration = this.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    this.alpha = 0f
    this.show()

    // setListener(null) clears any listener that an earlier animation left on this view's
    // animator, such as the one below that would hide it when its fade ends.
    this.animate()
        .alpha(1f)
        .setDuration(shortAnimationDuration)
        .setListener(null)

    hiding.animate()
        .alpha(0f)
        .setDuration(shortAnimationDuration)
        .setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The view is set to GONE only once its fade ends, so it does not vanish partway
                // through the animation.
                hiding.hide()
            }
        })
}

internal fun AppBarLayout.expand() {
    setExpanded(true, true)
}

internal fun View.fadeIn() {
    val shortAnimationDuration = this.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    this.alpha = 0f
    this.show()
    animate()
        .alpha(1f)
        .setDuration(shortAnimationDuration)
        .setListener(null)
}

/**
 * FitCenter scales the image to fit inside the view while keeping its aspect ratio, and the
 * corners are then rounded with an 8 pixel radius.
 */
internal fun ImageView.fitCenter(imageUrl: String, target: DrawableImageViewTarget) {
    Glide.with(context)
        .load(imageUrl)
        .apply(RequestOptions.bitmapTransform(MultiTransformation(FitCenter(), RoundedCorners(8))))
        .into(target)
}

internal fun MenuItem.hide() {
    isVisible = false
}

internal fun View.hide() {
    visibility = View.GONE
}

internal fun View.invisible() {
    visibility = View.INVISIBLE
}

internal fun ImageView.loadAvatar(imageUrl: String?) {
    // A null or empty URL hides the avatar instead of loading a placeholder; a URL shows it again.
    if (imageUrl.isNullOrEmpty()) {
        this.hide()
    } else {
        this.show()
        this.loadImage(imageUrl, object : DrawableImageViewTarget(this) {})
    }
}

/**
 * centerCrop fills the whole view and crops whatever overflows it.
 */
internal fun ImageView.loadImage(imageUrl: String, target: DrawableImageViewTarget) {
    Glide.with(context)
        .load(imageUrl)
        .apply(RequestOptions().centerCrop())
        .into(target)
}

internal fun EditText.setTextAndSelect(text: String) {
    with(this) {
        setText(text)
        // Places the cursor after the last character so that typing continues at the end.
        setSelection(text.length)
    }
}

internal fun MenuItem.show() {
    isVisible = true
}

internal fun View.show() {
    visibility = View.VISIBLE
}

/**
 * The timer length is passed straight to CountDownTimer, which takes milliseconds.
 */
internal fun EditText.typingListener(millisToFinish: Long, isTyping: (Boolean) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        // One timer is shared across all edits of this field, which is what lets a new edit cancel
        // the pending one.
        var timer: CountDownTimer? = null

        override fun afterTextChanged(editable: Editable?) {
            // isTyping(true) is reported on every edit, not only on the first.
            isTyping(true)
            // Only the most recent edit's timer can finish; with millisToFinish 3000 and edits at
            // 0 and 2000 ms, isTyping(false) arrives at 5000 ms.
            timer?.cancel()
            // The 1500 ms tick interval has no effect here because onTick is empty.
            timer = object : CountDownTimer(millisToFinish, 1500) {
                override fun onFinish() = isTyping(false)
                override fun onTick(millisUntilFinished: Long) {}
            }.start()
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}
