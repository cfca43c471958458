package com.melvinia.beacon.internal.core.util

import android.os.Build

/**
 * Reads the device description from android.os.Build.
 */
class AndroidDeviceInformation : DeviceInformation {

    /**
     * An empty manufacturer matches every model, so the model is returned alone. An empty model
     * leaves only the manufacturer, because trim drops the trailing space.
     */
    override fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        // Some models already start with the manufacturer's name, which is then not repeated.
        return if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model".trim()
        }
    }

    override fun osVersion(): String = Build.VERSION.RELEASE.orEmpty()
}
