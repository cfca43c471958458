package com.melvinia.beacon.internal.core.util

/**
 * What the SDK reports about itself to the API.
 */
interface ApplicationInformation {
    /**
     * The version name the SDK reports about itself.
     */
    fun versionName(): String
}
