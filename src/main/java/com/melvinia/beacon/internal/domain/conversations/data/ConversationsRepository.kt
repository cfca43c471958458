package com.melvinia.beacon.internal.domain.conversations.data

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.model.BeaconConversationPreview
import java.io.IOException

/**
 * One page of the conversations list; hasMore when the API reports further pages.
 */
internal data class ConversationsPage(
    val conversations: List<BeaconConversationPreview>,
    val page: Int,
    val hasMore: Boolean
)

/**
 * The outcome of an email entered on the form. Only ACCEPTED stores it.
 */
internal enum class EmailCheck {
    MISSING,
    INVALID,
    ACCEPTED
}

/**
 * The rules of the conversations screen: who has to give an email first, which email is
 * accepted, and the pages of conversations.
 */
internal class ConversationsRepository(
    private val datastore: BeaconDatastore,
    private val localSource: ConversationsLocalSource
) {

    /**
     * A visitor without an email cannot be looked up, so the email is asked for first.
     */
    fun needsEmail(): Boolean = localSource.customerEmail().isBlank()

    /**
     * An accepted email is stored, so the list can be asked for next.
     */
    fun submitEmail(email: String): EmailCheck {
        // Surrounding spaces are dropped before the checks and are not stored.
        val trimmed = email.trim()
        return when {
            // Blank input counts as missing, not invalid.
            trimmed.isEmpty() -> EmailCheck.MISSING
            !trimmed.isValidForEmail() -> EmailCheck.INVALID
            else -> {
                localSource.storeCustomerEmail(trimmed)
                EmailCheck.ACCEPTED
            }
        }
    }

    /**
     * New messages can only be sent while messaging is on.
     */
    fun canSendMessages(): Boolean = datastore.messagingEnabled

    @Throws(IOException::class)
    suspend fun conversations(page: Int): ConversationsPage {
        val result = localSource.fetchPage(page)
        // Pages count from 1. Page 2 of 3 has more, and page 3 of 3 does not.
        return ConversationsPage(
            conversations = result.items,
            page = page,
            hasMore = page < result.paging.pages
        )
    }
}
