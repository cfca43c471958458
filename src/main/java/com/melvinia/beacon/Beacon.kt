package com.melvinia.beacon

import android.content.Context
import com.melvinia.beacon.internal.core.data.BeaconPreferences

/**
 * The public entry to the Beacon SDK. The app's Application calls init once at start, so the
 * datastore exists before any Beacon screen, service or receiver runs.
 */
object Beacon {

    /**
     * Volatile so that datastore() on any thread sees the instance that the synchronized init
     * published.
     */
    @Volatile
    private var datastore: BeaconDatastore? = null

    // The application context the datastore was created with.
    private var initialisedWith: Context? = null

    /**
     * Creates the datastore and stores the beacon id every API call is made for. A new Application
     * (a recreated process) gets a new datastore on its own context. The app's package name is
     * kept as the app id the push token is registered under.
     */
    @JvmStatic
    @Synchronized
    fun init(context: Context, beaconId: String) {
        // Falls back to the given context when it has no application context.
        val appContext = context.applicationContext ?: context
        // The datastore is reused only for the same application context; another init call with
        // that context just updates the ids.
        val store = datastore.takeIf { initialisedWith === appContext }
            ?: BeaconPreferences(appContext).also {
                datastore = it
                initialisedWith = appContext
            }
        store.beaconId = beaconId
        // The package name is only a default: an app id that is already stored is kept.
        if (store.appId.isEmpty()) {
            store.appId = appContext.packageName
        }
    }

    fun datastore(): BeaconDatastore {
        return datastore ?: throw SDKInitException("Beacon.init(context, beaconId) must be called first")
    }

    fun logsEnabled(): Boolean = datastore().logsEnabled

    fun isLoggedIn(): Boolean = datastore().isLoggedIn

    /**
     * Keeps the device's push token. A new token has not been registered with the help desk yet,
     * so it is registered again with the next conversation.
     */
    fun setFirebaseCloudMessagingToken(token: String?) {
        // A null or blank token is ignored, so it never clears a stored one.
        if (token.isNullOrBlank()) return
        val store = datastore()
        // An unchanged token keeps its registered flag, so it is not registered again.
        if (store.pushToken != token) {
            store.pushToken = token
            store.pushTokenRegistered = false
        }
    }
}
