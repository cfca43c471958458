package com.melvinia.beacon.internal.domain.conversations.data

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import java.io.IOException

/**
 * Where the conversations screen gets its data: the customer's email from the datastore (the API
 * lists the conversations of the customer named by that email) and the pages from the API.
 */
internal class ConversationsLocalSource(
    private val datastore: BeaconDatastore,
    private val repository: BeaconRepository
) {

    /**
     * The email the conversations are listed for, empty when none is known.
     */
    fun customerEmail(): String = datastore.email

    /**
     * Kept as the customer's email, so later requests are made for this customer.
     */
    fun storeCustomerEmail(email: String) {
        // This replaces any email stored before. ConversationsCache then sees a different customer
        // key and drops its pages.
        datastore.email = email
    }

    /**
     * Request failures reach the caller, since nothing here catches them.
     */
    @Throws(IOException::class)
    suspend fun fetchPage(page: Int): BeaconConversationsApi = repository.fetchConversations(page)
}
