package com.melvinia.beacon.internal.core.model

/**
 * Request body that subscribes this install to a conversation's push notifications.
 */
data class BeaconPushDevice(
    val installId: String = ""
)

/**
 * Request body that registers the device's push token.
 */
data class BeaconPushToken(
    val token: String = ""
)
