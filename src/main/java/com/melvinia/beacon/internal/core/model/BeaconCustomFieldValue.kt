package com.melvinia.beacon.internal.core.model

/**
 * The value entered for a custom field; for a dropdown it is the chosen option's id.
 */
data class BeaconCustomFieldValue(
    val id: Int = 0,
    val value: String = ""
)
