package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.di.inject
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.extensions.applyBeaconColor

/**
 * A full-area loading indicator: a spinner in the Beacon's primary colour, centred. Screens toggle
 * it with show() and hide(); while shown it takes the touches meant for the content below.
 */
internal class BeaconLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), KoinAccess {

    /**
     * Resolved on first use; reading it before attach can fail while Koin is not started.
     */
    private val colours: BeaconColours by inject()

    private val progressBar = ProgressBar(context).apply {
        isIndeterminate = true
    }

    init {
        // Clickable and focusable, so taps and focus stop here instead of reaching the content
        // underneath.
        isClickable = true
        isFocusable = true
        // Stays centred whatever size the screen gives this view.
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Tinted once attached, when the Beacon's Koin and its colours are available.
        progressBar.applyBeaconColor(colours)
    }
}
