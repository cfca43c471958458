/*
 * Derives the beacon's three UI colours from one primary colour: the primary itself, a darker
 * variant and a toolbar text colour chosen by the primary's luminance. The constructor seeds the
 * primary from the config's display colour when the config is valid, or else from a default colour
 * resource. setPrimaryColour recomputes all three together so they stay consistent.
 */
package com.melvinia.beacon.internal.common

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.extensions.isLuminanceMoreThanVisualThreshold
import com.melvinia.beacon.internal.extensions.parseColor
import com.melvinia.beacon.ui.R

class DefaultBeaconColours(
    private val context: Context,
    datastore: BeaconDatastore
) : BeaconColours {

    /**
     * The zero start values are overwritten in init before any getter can run.
     */
    private var primary: Int = 0
    private var primaryDark: Int = 0
    private var toolbarText: Int = 0

    init {
        datastore.getConfigWithOverrides().let { configWithOverrides ->
            val color = if (configWithOverrides.isValid) {
                configWithOverrides.display.color.parseColor()
            } else {
                ContextCompat.getColor(context, R.color.hs_beacon_default_color_primary)
            }
            setPrimaryColour(color)
        }
    }

    /**
     * Subtracts 30 from each RGB channel, clamping at 0, and keeps alpha. Example: r30 g144 b255
     * becomes r0 g114 b225.
     */
    private fun darkenColour(colour: Int): Int {
        val a = Color.alpha(colour)
        val r = Color.red(colour) - 30
        val g = Color.green(colour) - 30
        val b = Color.blue(colour) - 30

        val validR = if (r < 0) 0 else r
        val validG = if (g < 0) 0 else g
        val validB = if (b < 0) 0 else b

        return Color.argb(a, validR, validG, validB)
    }

    override fun primaryColour(): Int {
        return primary
    }

    override fun primaryDarkColour(): Int {
        return primaryDark
    }

    override fun toolbarTextColour(): Int {
        return toolbarText
    }

    override fun setPrimaryColour(colour: Int) {
        primary = colour
        primaryDark = darkenColour(colour)
        toolbarText = toolbarTextColourFor(colour)
    }

    fun toolbarTextColourFor(colour: Int): Int {
        // Bright primaries get the dark text resource and all others the light one, so the text
        // contrasts with the toolbar.
        val colorId = if (colour.isLuminanceMoreThanVisualThreshold()) {
            R.color.hs_beacon_toolbar_text_dark
        } else {
            R.color.hs_beacon_toolbar_text_light
        }

        return ContextCompat.getColor(context, colorId)
    }
}
