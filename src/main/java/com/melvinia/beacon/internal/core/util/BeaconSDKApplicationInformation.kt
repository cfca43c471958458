/*
 * Reports a fixed SDK version name through the ApplicationInformation interface.
 */
package com.melvinia.beacon.internal.core.util

class BeaconSDKApplicationInformation : ApplicationInformation {
    override fun versionName(): String = "1.0.6"
}
