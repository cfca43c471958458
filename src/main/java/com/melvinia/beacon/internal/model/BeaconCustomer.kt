package com.melvinia.beacon.internal.model

/**
 * Request body that identifies the customer with the help desk.
 */
data class BeaconCustomerBody(
    val name: String = "",
    val attributes: Map<String, String> = emptyMap()
)

/**
 * status falls back to NOT_CREATED when none is given.
 */
data class BeaconCustomerStatusApi(
    val status: BeaconCustomerStatus = BeaconCustomerStatus.NOT_CREATED
)

enum class BeaconCustomerStatus {
    NOT_CREATED,
    CREATED,
    UPDATED
}
