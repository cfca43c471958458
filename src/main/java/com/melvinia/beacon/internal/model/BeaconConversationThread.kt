package com.melvinia.beacon.internal.model

/**
 * A thread (message) of a conversation as the API sends it.
 */
data class BeaconConversationThread(
    val id: String = "",
    val type: String = "",
    val createdAt: String = "",
    val body: String = "",
    val preview: String = "",
    val customerViewed: Boolean = false,
    val createdBy: BeaconThreadCreator? = null,
    val attachments: List<BeaconAttachment> = emptyList()
) {

    /**
     * A missing creator, or one whose type is not known, becomes Unknown, so the screen never gets
     * a null author. id, type, preview and customerViewed are not carried over to the UI thread.
     */
    fun toThreadUI(): BeaconThreadUI {
        return BeaconThreadUI(
            author = createdBy?.toAuthor() ?: BeaconThreadAuthor.Unknown,
            createdAt = createdAt,
            body = body,
            attachments = attachments
        )
    }
}

/**
 * Who wrote a thread: type "self" is the customer using this device, "user" an agent and
 * "customer" another customer on the conversation.
 */
data class BeaconThreadCreator(
    val type: String = "",
    val name: String? = null,
    val initials: String = "",
    val image: String? = null
) {

    /**
     * An agent ("user") and another customer both map to Customer, so both are drawn with
     * initials, image and name. Matching is case-sensitive, and any other type, including empty,
     * is Unknown.
     */
    fun toAuthor(): BeaconThreadAuthor {
        return when (type) {
            TYPE_SELF -> BeaconThreadAuthor.Self
            TYPE_USER, TYPE_CUSTOMER -> BeaconThreadAuthor.Customer(initials, image, name)
            else -> BeaconThreadAuthor.Unknown
        }
    }

    companion object {
        const val TYPE_SELF = "self"
        const val TYPE_USER = "user"
        const val TYPE_CUSTOMER = "customer"
    }
}

sealed class BeaconThreadAuthor {
    object Self : BeaconThreadAuthor()

    data class Customer(
        val initials: String,
        val image: String?,
        val name: String?
    ) : BeaconThreadAuthor()

    object Unknown : BeaconThreadAuthor()
}

/**
 * A thread as the conversation screen shows it.
 */
data class BeaconThreadUI(
    val author: BeaconThreadAuthor,
    val createdAt: String,
    val body: String,
    val attachments: List<BeaconAttachment>
)
