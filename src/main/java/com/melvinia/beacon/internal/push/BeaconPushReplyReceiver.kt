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
        // The intent is only handed off when the handler accepts the action; other broadcasts
        // are ignored.
        if (replyHandler.canHandle(intent.action)) {
            replyHandler.handle(context, intent)
        }
    }

}
