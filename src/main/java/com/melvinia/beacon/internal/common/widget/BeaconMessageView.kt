/*
 * A LinearLayout that fills itself with a shared message layout and shows one of three states: an
 * error with an optional retry button, a custom message, or an empty state. The child layout is
 * added in onFinishInflate, so the lazily found child views exist only after that callback, and
 * setCustom, setEmpty and setError rely on them. The image, title and description fields hold
 * values applied once at inflation. The retry label and error text come from the injected
 * BeaconStrings, and the retry button colours from BeaconColours.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.di.inject
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.ui.R

/**
 * **Internal SDK class**
 *
 * Common view for showing views for
 *
 * - Error
 * - Custom
 * - Empty
 *
 */
internal class BeaconMessageView : LinearLayout, KoinAccess {

    /**
     * Image applied at inflation. It starts as the error drawable, and the hs_beacon_image XML
     * attribute can replace it.
     */
    @DrawableRes
    private var imageResource = R.drawable.hs_beacon_ic_error

    /**
     * Applied at inflation only when not empty; otherwise the layout's own title text stays.
     */
    private var titleText = ""

    private var descriptionText = ""

    /**
     * Each lookup runs once, on first use, and caches its result, so the first use must follow the
     * inflation in onFinishInflate.
     */
    private val imageIV by lazy { findViewById<ImageView>(R.id.beacon_message_image) }

    private val titleTV by lazy { findViewById<TextView>(R.id.beacon_message_title) }

    private val descriptionTV by lazy { findViewById<TextView>(R.id.beacon_message_description) }

    private val retryButton by lazy { findViewById<Button>(R.id.beacon_message_retry_button) }

    private val stringResolver by inject<BeaconStrings>()

    private val colours by inject<BeaconColours>()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        // Layout inflation reaches here through the two-argument constructor. A missing
        // attribute keeps the default error image.
        context.obtainStyledAttributes(
            attrs, R.styleable.hs_beacon_MessageView
        ).apply {
            // When the attribute is absent, getResourceId returns its second argument, so the
            // current default image is kept.
            setImageResource(
                getResourceId(
                    R.styleable.hs_beacon_MessageView_hs_beacon_image,
                    imageResource
                )
            )
            // Returns the typed array to the system, so it must come after every read from it.
            recycle()
        }
    }

    private fun setDescription(description: String) {
        descriptionText = description
    }

    private fun setImageResource(@DrawableRes resourceId: Int) {
        imageResource = resourceId
    }

    private fun setRetry(retry: (() -> Unit)?) {
        if (retry != null) {
            retryButton.text = stringResolver.tryAgainText()
            retryButton.show()
            // Each call replaces the previous listener, so only the latest retry action runs on a
            // click.
            retryButton.setOnClickListener {
                retry.invoke()
            }
        } else {
            retryButton.hide()
        }
    }

    private fun setTitle(title: String) {
        titleText = title
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Passing this as the root attaches the inflated children directly to this layout, which
        // lets the lazy findViewById calls locate them.
        View.inflate(context, R.layout.hs_beacon_view_message, this)

        imageIV.setImageResource(imageResource)

        if (titleText.isNotEmpty()) {
            titleTV.text = titleText
        }

        if (descriptionText.isNotEmpty()) {
            descriptionTV.text = descriptionText
        }

        // Tints the retry button's background and text from the injected colours once, so later
        // setError calls only need to set its label and visibility.
        retryButton.applyBeaconColor(colours)
        retryButton.applyBeaconTextColour(colours)
    }

    /**
     * Display a custom message with an icon
     */
    fun setCustom(titleText: String?, descriptionText: String?, @DrawableRes imageRes: Int) {
        // A null, empty or whitespace-only title hides the title view instead of showing blank
        // text.
        if (titleText == null || titleText.isBlank()) {
            titleTV.hide()
        } else {
            titleTV.text = titleText
        }

        descriptionTV.apply {
            if (descriptionText == null || descriptionText.isBlank()) {
                this.hide()
            } else {
                this.text = descriptionText
            }
        }

        imageIV.setImageResource(imageRes)

        retryButton.hide()
    }

    /**
     * Display an empty state with a title and a description
     */
    fun setEmpty(
        title: String,
        description: String
    ) {
        // Both text views are set and shown here, which brings back a title or description hidden
        // by an earlier setCustom or setError call.
        titleTV.text = title
        descriptionTV.text = description
        titleTV.show()
        descriptionTV.show()
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)

        retryButton.hide()

        this.show()
    }

    /**
     * Display an error message, with a retry button when a retry action is given
     */
    fun setError(error: ViewState.ErrorState, retry: (() -> Unit)?) {
        // The title stays hidden in the error state, and the description shows text that
        // BeaconStrings builds from the exception.
        imageIV.setImageResource(R.drawable.hs_beacon_ic_error)
        titleTV.hide()
        descriptionTV.text = stringResolver.errorText(error.exception)

        descriptionTV.show()
        setRetry(retry)
        // Makes the whole view visible, as setEmpty also does; setCustom leaves this view's own
        // visibility unchanged.
        this.show()
    }
}
