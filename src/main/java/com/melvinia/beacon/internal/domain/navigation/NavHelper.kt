package com.melvinia.beacon.internal.domain.navigation

import android.app.Activity

/**
 * Where the widget hands navigation to the host: the contact screens, the chat home and whether a
 * chat is running or the widget should close.
 */
internal interface NavHelper {
    fun showSendMessage(activity: Activity)

    fun hasCustomNavigation(): Boolean

    fun launchSendMessage(activity: Activity)

    /**
     * True while a chat is running; it then takes precedence over the selected screen.
     */
    fun hasActiveChat(): Boolean

    /**
     * Opens the chat home, or what stands in for it.
     */
    fun showHome(activity: Activity)

    /**
     * True when a later screen asked for the whole widget to close.
     */
    fun shouldClose(): Boolean

    /**
     * The "get in touch" entry of the docs screens.
     */
    fun showGetInTouch(activity: Activity)
}
