package com.melvinia.beacon.internal.core.util

/**
 * What the SDK reports about the device to the API.
 */
interface DeviceInformation {
    /**
     * Manufacturer and model, for example "Google Pixel 7".
     */
    fun deviceName(): String

    /**
     * The Android release, for example "14".
     */
    fun osVersion(): String
}
