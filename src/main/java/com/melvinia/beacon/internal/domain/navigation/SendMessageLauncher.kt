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

    /**
     * There is no chat module here, so no chat can be running.
     */
    override fun hasActiveChat(): Boolean = false

    /**
     * Without a chat module the contact form stands in for the chat home, as the root of the
     * session.
     */
    override fun showHome(activity: Activity) {
        BeaconSendMessageActivity.startAsRoot(activity)
    }

    /**
     * Nothing here asks the widget to close.
     */
    override fun shouldClose(): Boolean = false

    /**
     * Opened from the docs, so up returns to them.
     */
    override fun showGetInTouch(activity: Activity) {
        BeaconSendMessageActivity.startFromArticles(activity)
    }
}
