package com.melvinia.beacon.model

/**
 * Local switches over the beacon's config; null means no override for that feature.
 */
data class BeaconConfigOverrides(
    val messagingEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val docsEnabled: Boolean? = null
)

/**
 * With every override null, the beacon's own config applies unchanged.
 */
fun emptyBeaconConfigOverrides(): BeaconConfigOverrides = BeaconConfigOverrides()
