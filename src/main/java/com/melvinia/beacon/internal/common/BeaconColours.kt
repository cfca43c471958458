package com.melvinia.beacon.internal.common

import androidx.annotation.ColorInt

/**
 * The Beacon's colour scheme: the primary colour with the colours derived from it. Setting the
 * primary colour recomputes the others.
 */
interface BeaconColours {

    @ColorInt
    fun primaryColour(): Int

    @ColorInt
    fun primaryDarkColour(): Int

    /**
     * Text and icon colour that stays readable on the primary colour.
     */
    @ColorInt
    fun toolbarTextColour(): Int

    /**
     * Changes primaryDarkColour and toolbarTextColour too, so read them again after calling it.
     */
    fun setPrimaryColour(@ColorInt colour: Int)
}
