/*
 * Receives Firebase Cloud Messaging callbacks: payloads the processor recognises as Beacon
 * notifications are handed to it, and each refreshed token is passed to Beacon.
 */
package com.melvinia.beacon.internal.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor

/**
 * A helper class for push integration.
 */
internal class BeaconFirebaseMessagingService : FirebaseMessagingService() {

    private val processor = BeaconPushNotificationsProcessor()

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // Messages without a data map are dropped before the Beacon check.
        if (remoteMessage != null && remoteMessage.data != null) {
            if (BeaconPushNotificationsProcessor.isBeaconNotification(remoteMessage.data)) {
                processor.process(this, remoteMessage.data)
            }
        }
    }

    override fun onNewToken(refreshedToken: String?) {
        super.onNewToken(refreshedToken)
        Beacon.setFirebaseCloudMessagingToken(refreshedToken)
    }

}
