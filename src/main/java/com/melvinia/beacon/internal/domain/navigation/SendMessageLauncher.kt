package com.melvinia.beacon.internal.domain.navigation

import android.app.Activity
import com.melvinia.beacon.internal.domain.message.BeaconSendMessageActivity

internal class SendMessageLauncher : NavHelper {

    override fun showSendMessage(activity: Activity) {
        launchSendMessage(activity)
    }

    /**
     * Reports no custom navigation, so both entry points open the built-in send-message screen.
     */
    override fun hasCustomNavigation(): Boolean = false

    override fun launchSendMessage(activity: Activity) {
        BeaconSendMessageActivity.start(activity)
    }
}
