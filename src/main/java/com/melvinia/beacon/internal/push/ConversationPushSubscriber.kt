/*
 * Registers the stored device push token with the remote API and then subscribes it to a
 * conversation, with the datastore holding the login state, the token and a registered flag.
 * Registration runs only when the user is logged in, a token is stored and the flag is unset;
 * success sets the flag, so later calls skip it. Subscribing needs that flag and a non-blank id.
 * Exceptions thrown inside registerPushToken are logged, not passed to its caller.
 */
package com.melvinia.beacon.internal.push

import androidx.annotation.WorkerThread
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import retrofit2.HttpException
import timber.log.Timber

internal class ConversationPushSubscriber constructor(
    private val apiClient: BeaconRemoteDataSource,
    private val datastore: BeaconDatastore
) : PushTokenRegistrar {

    private fun shouldRegisterPushToken(): Boolean {
        return datastore.isLoggedIn &&
                datastore.pushToken.isNotEmpty() &&
                !datastore.pushTokenRegistered
    }

    private fun shouldSubscribeToConversation(conversationId: String): Boolean {
        return datastore.pushTokenRegistered &&
                conversationId.isNotBlank()
    }

    @WorkerThread
    override suspend fun registerPushToken(conversationId: String) {
        try {
            // A failure here is logged in registerDeviceToken and rethrown, then logged again by
            // the catch below, and the subscription is skipped.
            if (shouldRegisterPushToken()) {
                registerDeviceToken()
            }

            if (!shouldSubscribeToConversation(conversationId)) {
                return
            }
            val isSubscribed = apiClient.subscribeToConversation(conversationId)

            // A false result from the API only logs a warning; nothing is retried or stored.
            if (!isSubscribed) {
                Timber.w("Warning, could not be subscribed for push notifications")
            }
        } catch (e: Exception) {
            Timber.e(
                e,
                "Error subscribing: ${e.message}. There will be no push notifications for this convo $conversationId"
            )
        }
    }

    @WorkerThread
    private suspend fun registerDeviceToken() {
        val pushToken = datastore.pushToken
        try {
            val isRegistered = apiClient.registerPushToken(pushToken)

            // Only a true result sets the flag, so a false result leaves it unset and the next
            // call tries to register again.
            when (isRegistered) {
                false -> Timber.w("Push Token registration failed. Is your App ID registered with Help Scout?")
                else -> datastore.pushTokenRegistered = true
            }
        } catch (throwable: Throwable) {
            when (throwable) {
                is HttpException -> when (throwable.code()) {
                    401 -> Timber.w("Push Token registration failed with Auth Error. Is the user Logged in to the Beacon")
                    404 -> Timber.w("Push Token registration failed with Missing Error. Has a convo been created for this user? if not the user's record may not be saved.")
                    else -> Timber.e(throwable, "Http Error when registering the Push Token")
                }
                else -> Timber.e(throwable, "Error when registering the Push Token")
            }

            throw throwable
        }
    }
}
