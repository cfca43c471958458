package com.melvinia.beacon.internal.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class BeaconPushReplyReceiver : BroadcastReceiver() {

    private val replyHandler by lazy { BeaconNotificationReplyHandler() }

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        // The receiver is only handed off when the handler accepts the action; other broadcasts
        // are ignored.
        val canHandleIntent = replyHandler.canHandle(intent.action)
        if (canHandleIntent) {
            replyHandler.handle(context, intent)
        }
    }

}
