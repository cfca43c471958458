/*
 * Actions naming the screen to open, alone or with a signature; in both the screen defaults to
 * BeaconScreenSelector.default().
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconScreenSelector

internal sealed class ConfigActions : StoreAction {
    data class ShowScreen(
        val screen: BeaconScreenSelector = BeaconScreenSelector.default()
    ) : ConfigActions()

    data class ShowSignature(
        val signature: String,
        val screen: BeaconScreenSelector = BeaconScreenSelector.default()
    ) : ConfigActions()
}
