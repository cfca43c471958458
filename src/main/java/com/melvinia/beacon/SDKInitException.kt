package com.melvinia.beacon

/**
 * Thrown when Beacon is used before Beacon.init has given it its datastore.
 */
class SDKInitException(message: String) : Exception(message)
