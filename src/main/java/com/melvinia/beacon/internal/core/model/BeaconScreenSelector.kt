package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.model.BeaconScreens
import java.io.Serializable

/**
 * The screen Beacon opens on, with its arguments: the article id for ARTICLE_SCREEN and the query
 * for SEARCH_SCREEN. It travels as an intent extra and is stored as JSON.
 */
data class BeaconScreenSelector(
    val screen: BeaconScreens = BeaconScreens.DEFAULT,
    val args: List<String> = emptyList()
) : Serializable {

    companion object {
        /**
         * The DEFAULT screen with no arguments, the same as calling the constructor with its
         * defaults.
         */
        fun default(): BeaconScreenSelector = BeaconScreenSelector()
    }
}
