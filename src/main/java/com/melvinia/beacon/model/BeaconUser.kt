package com.melvinia.beacon.model

/**
 * The customer as stored on this device: an empty email means a visitor who is not logged in.
 */
data class BeaconUser(
    val name: String = "",
    val email: String = "",
    val signature: String = "",
    val customAttributes: Map<String, String> = emptyMap()
)
