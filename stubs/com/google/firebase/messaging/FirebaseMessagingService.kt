// Stand-in for com.google.firebase.messaging.FirebaseMessagingService from the outside library
// Firebase Messaging (com.google.firebase:firebase-messaging), which no registry here serves. A
// small stand-in: an android.app.Service that hands the intents Firebase delivers to
// onMessageReceived and onNewToken, the two members the app overrides.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    /**
     * Called for every data message delivered to the app.
     */
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // The library does nothing with a message the app does not handle.
    }

    /**
     * Called when the registration token of this app instance is created or refreshed.
     */
    open fun onNewToken(token: String?) {
        // The library only notifies; storing the token is the app's job.
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_NEW_TOKEN -> onNewToken(intent.getStringExtra(EXTRA_TOKEN))
            // Callbacks run here on the main thread; the library calls them on a background
            // thread.
            ACTION_RECEIVE, ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    // Firebase delivers through started intents only; binding is not offered.
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE"
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}
