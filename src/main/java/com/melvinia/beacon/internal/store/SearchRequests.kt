/*
 * Search actions: a new query, or a further page of a query.
 */
package com.melvinia.beacon.internal.store

internal sealed class SearchRequests : StoreAction {
    data class SearchRequest(val query: String) : SearchRequests()

    data class LoadMoreRequest(val query: String, val page: Int) : SearchRequests()
}
