package com.melvinia.beacon.internal.store

/**
 * Sent by the email prompt of the conversations screen.
 */
internal sealed class BeaconEmailAction : StoreAction {
    /**
     * Carries the email exactly as typed, before any check.
     */
    data class SubmitEmail(val email: String) : BeaconEmailAction()
}
