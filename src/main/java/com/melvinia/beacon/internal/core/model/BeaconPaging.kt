package com.melvinia.beacon.internal.core.model

/**
 * The paging block of every paged API list: page is 1-based and pages is the page count.
 */
data class BeaconPaging(
    val page: Int = 1,
    val pages: Int = 1,
    val pageSize: Int = 0,
    val count: Int = 0
)
