/*
 * Shows a round avatar. It inflates a child layout holding a CircleImageView and an initials text
 * view, and applies a border colour, border width and initials text size read from XML attributes.
 * renderOrInitials loads an image URL through Glide and falls back to initials drawn over a
 * primary-coloured background. renderOrHide hides the whole view when there is no usable URL or
 * the load fails. The child views are looked up lazily, so the render methods work only after
 * onFinishInflate has added them.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.di.inject
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.loadImage
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.ui.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * [BeaconAvatarView] loads an image into a view, falling back to initials or hiding itself.
 * The current implementation uses a Glide target.
 *
 *
 * The attributes use the res-auto namespace
 * xmlns:beacon="http://schemas.android.com/apk/res-auto"
 *
 * @attr ref com.melvinia.beacon.ui.R.styleable#hs_beacon_AvatarView_hs_beacon_border_color  beacon:hs_beacon_border_color
 * @attr ref com.melvinia.beacon.ui.R.styleable#hs_beacon_AvatarView_hs_beacon_border_width  beacon:hs_beacon_border_width
 * @attr ref com.melvinia.beacon.ui.R.styleable#hs_beacon_AvatarView_hs_beacon_initials_text_size  beacon:hs_beacon_initials_text_size
 */
internal class BeaconAvatarView : RelativeLayout, KoinAccess {

    private val colours: BeaconColours by inject()

    /**
     * These defaults stay in place when the context-only constructor is used, because only the
     * attribute constructor overwrites them.
     */
    private var borderColor = Color.WHITE
    /**
     * The width is in pixels, and the default of 0 draws no border.
     */
    private var borderWidth = DEFAULT_BORDER_WIDTH
    private var initialsTextSize = DEFAULT_INITIALS_TEXT_SIZE
    /**
     * One 50x50 bitmap is reused for every initials render. RGB_565 has no alpha channel, so any
     * transparency in the primary colour is lost.
     */
    private val bitmap = Bitmap.createBitmap(
        AVATAR_BACKGROUND_WIDTH,
        AVATAR_BACKGROUND_HEIGHT,
        Bitmap.Config.RGB_565
    )

    /**
     * The view is found on first access and cached. Reading it before the layout is inflated
     * fails, because findViewById returns null into a non-null type.
     */
    internal val initialsTextView: AppCompatTextView by lazy { findViewById<AppCompatTextView>(R.id.beacon_profile_initials) }
    private val profileImageView: CircleImageView by lazy { findViewById<CircleImageView>(R.id.beacon_profile_image) }

    constructor(context: Context) : super(context, null)

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.hs_beacon_AvatarView, defStyleAttr, 0)
        borderColor = typedArray.getColor(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_color,
            DEFAULT_BORDER_COLOR
        )
        borderWidth = typedArray.getDimensionPixelSize(
            R.styleable.hs_beacon_AvatarView_hs_beacon_border_width,
            DEFAULT_BORDER_WIDTH
        )
        initialsTextSize = typedArray.getDimensionPixelSize(
            R.styleable.hs_beacon_AvatarView_hs_beacon_initials_text_size,
            DEFAULT_INITIALS_TEXT_SIZE
        )
        // The TypedArray is recycled only after all three values have been read from it.
        typedArray.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The layout is attached as children of this view, and the lazy lookups below depend on
        // it. Android calls onFinishInflate only for views inflated from XML.
        View.inflate(context, R.layout.hs_beacon_view_avatar, this)
        profileImageView.borderColor = borderColor
        profileImageView.borderWidth = borderWidth
        // Pixel units match getDimensionPixelSize, so the default of 15 means 15 px.
        initialsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialsTextSize.toFloat())
    }

    private fun render(imageUrl: String, fallback: (() -> Unit)) {
        // The initials are hidden before loading so that old initials do not show over the new
        // image.
        initialsTextView.hide()
        profileImageView.loadImage(imageUrl, object : DrawableImageViewTarget(profileImageView) {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                // The fallback runs after Glide has applied the error drawable, so it can
                // overwrite that drawable, for example with the initials background.
                fallback.invoke()
            }

            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                super.onResourceReady(resource, transition)
                // The initials are hidden again in case they were shown while the request was
                // still in flight.
                initialsTextView.hide()
            }
        })
    }

    fun renderInitials(initials: String) {
        initialsTextView.show()
        initialsTextView.text = initials
        initialsTextView.setTextColor(colours.toolbarTextColour())
        // The whole bitmap is filled with one colour, and the circle view then shows it as a disc
        // behind the initials text.
        bitmap.eraseColor(colours.primaryColour())
        profileImageView.setImageBitmap(bitmap)
    }

    private fun renderNoImageOrInitials() {
        // This hides the avatar itself, not just its children, and nothing in this class shows it
        // again.
        this.hide()
    }

    fun renderOrInitials(initials: String, imageUrl: String?) {
        when {
            // A URL of "  " counts as blank and falls through to the initials branch. The !!
            // cannot throw here, because a non-blank value is non-null.
            imageUrl.isNullOrBlank().not() -> render(imageUrl!!, { renderInitials(initials) })
            initials.isNotBlank() -> renderInitials(initials)
            else -> renderNoImageOrInitials()
        }
    }

    fun renderOrHide(imageUrl: String?) {
        when {
            // A failed load hides the view, just as a null or blank URL does.
            imageUrl.isNullOrBlank().not() -> render(imageUrl!!, { renderNoImageOrInitials() })
            else -> renderNoImageOrInitials()
        }
    }

    companion object {
        private const val DEFAULT_BORDER_COLOR: Int = Color.WHITE
        private const val DEFAULT_BORDER_WIDTH: Int = 0
        private const val AVATAR_BACKGROUND_HEIGHT = 50
        private const val AVATAR_BACKGROUND_WIDTH = 50
        private const val DEFAULT_INITIALS_TEXT_SIZE = 15
    }


}
