package com.melvinia.beacon.internal.store

import com.melvinia.beacon.Beacon
import timber.log.Timber

/**
 * Prepares what the stores rely on before a screen first uses one: the error states log their
 * throwable through Timber, so a tree is planted once when Beacon logs are enabled and none is
 * planted yet.
 */
internal object StoreInitializer {

    @Volatile
    private var initialized = false

    @Synchronized
    fun initialize() {
        if (initialized) return
        // The flag is set before the check, so later calls plant nothing, even if logs were off on
        // the first call and enabled afterwards.
        initialized = true
        if (Beacon.logsEnabled() && Timber.treeCount() == 0) {
            Timber.plant(Timber.DebugTree())
        }
    }
}
