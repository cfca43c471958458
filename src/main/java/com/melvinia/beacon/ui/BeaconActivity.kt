package com.melvinia.beacon.ui

import android.app.Activity
import android.os.Bundle
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.domain.config.BeaconConfigActivity

/**
 * The widget's public entry. It shows nothing itself: the optional signature and screen extras of
 * the launching intent are handed to the config screen, which loads the config and routes to the
 * first screen, and this activity finishes.
 */
class BeaconActivity : Activity() {

    companion object {
        const val KEY_SIGNATURE = "com.melvinia.beacon.ui.KEY_SIGNATURE"
        const val BEACON_SCREEN_KEY = "com.melvinia.beacon.ui.BEACON_SCREEN_KEY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val signature = intent.getStringExtra(KEY_SIGNATURE)
        // Anything other than a screen selector under the screen key is ignored, so the config
        // screen then opens its default screen.
        val screen = intent.getSerializableExtra(BEACON_SCREEN_KEY) as? BeaconScreenSelector

        // Each combination of the two optional extras has its own starter, and an absent extra is
        // never passed on.
        when {
            signature != null && screen != null ->
                BeaconConfigActivity.startWithSignatureAndScreen(this, signature, screen)
            signature != null -> BeaconConfigActivity.startWithSignature(this, signature)
            screen != null -> BeaconConfigActivity.startWithScreen(this, screen)
            else -> BeaconConfigActivity.start(this)
        }
        // This screen has no UI of its own, so no transition is played. finish takes it off the
        // back stack, so Back never returns to it.
        overridePendingTransition(0, 0)
        finish()
    }
}
