package com.melvinia.beacon.internal.model

/**
 * A help-desk agent or conversation participant; image is null when the person has no avatar.
 */
data class BeaconAgent(
    val name: String = "",
    val initials: String = "",
    val image: String? = null
)

/**
 * The agents as the API lists them, empty when it sends none.
 */
data class BeaconAgentsApi(
    val items: List<BeaconAgent> = emptyList()
)
