package com.melvinia.beacon.internal.domain.conversations.data

import com.melvinia.beacon.BeaconDatastore
import java.io.IOException

/**
 * Keeps the pages of conversations loaded for the current customer. A page already loaded is not
 * asked for again, and a conversation already listed is not listed twice (pages shift when a new
 * conversation arrives between two requests). A different beacon or email starts over.
 */
internal class ConversationsCache(
    private val datastore: BeaconDatastore,
    private val conversationsRepository: ConversationsRepository
) {
    /**
     * Pages are keyed by page number. This map is also the lock, and it is held only for map work,
     * never across the request.
     */
    private val pages = mutableMapOf<Int, ConversationsPage>()
    private var owner: String? = null

    /**
     * The first page, always fresh from the API: earlier pages are dropped.
     */
    @Throws(IOException::class)
    suspend fun refresh(): ConversationsPage {
        synchronized(pages) {
            pages.clear()
            // The owner is set here so that a following page() for the same customer keeps this
            // first page.
            owner = customerKey()
        }
        return load(FIRST_PAGE)
    }

    /**
     * A following page, with only the conversations not listed on the pages before it. Asking for
     * a page already loaded answers it again with nothing new in it.
     */
    @Throws(IOException::class)
    suspend fun page(page: Int): ConversationsPage {
        synchronized(pages) {
            // The pages were loaded for another beacon or email, so none of them may be shown now.
            if (owner != customerKey()) {
                pages.clear()
                owner = customerKey()
            }
            pages[page]?.let { return it.copy(conversations = emptyList()) }
        }
        return load(page)
    }

    private suspend fun load(page: Int): ConversationsPage {
        val result = conversationsRepository.conversations(page)
        return synchronized(pages) {
            // For example, page 1 held a, b and c. A new conversation shifts c onto page 2, which
            // arrives as c, d, e and is kept as d, e.
            val listed = pages.values.flatMap { it.conversations }.map { it.id }.toSet()
            val fresh = result.copy(conversations = result.conversations.filter { it.id !in listed })
            pages[page] = fresh
            fresh
        }
    }

    /**
     * The pages belong to one beacon and one customer email.
     */
    private fun customerKey(): String = "${datastore.beaconId}:${datastore.email}"

    companion object {
        private const val FIRST_PAGE = 1
    }
}
