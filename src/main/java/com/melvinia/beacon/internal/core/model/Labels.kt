package com.melvinia.beacon.internal.core.model

/**
 * Texts configured for the beacon. A label the API leaves out stays null, and BeaconStrings then
 * falls back to its resource or built-in text.
 */
data class Labels(
    val addReply: String? = null,
    val addYourMessageHere: String? = null,
    val answer: String? = null,
    val attachmentErrorText: String? = null,
    val attachmentSizeErrorText: String? = null,
    val continueEditing: String? = null,
    val docsArticleErrorText: String? = null,
    val docsSearchEmptyText: String? = null,
    val emailLabel: String? = null,
    val emailValidationLabel: String? = null,
    val getInTouch: String? = null,
    val howCanWeHelp: String? = null,
    val justNow: String? = null,
    val lastUpdated: String? = null,
    val messageConfirmationText: String? = null,
    val messageLabel: String? = null,
    val messageSubmitLabel: String? = null,
    val nameLabel: String? = null,
    val noResultsLabel: String? = null,
    val nothingFound: String? = null,
    val previousMessages: String? = null,
    val received: String? = null,
    val relatedArticles: String? = null,
    val responseTime: String? = null,
    val searchLabel: String? = null,
    val sendAMessage: String? = null,
    val sendMessage: String? = null,
    val subjectLabel: String? = null,
    val suggestedForYou: String? = null,
    val tryAgain: String? = null,
    val tryBroaderTerm: String? = null,
    val viewAndUpdateMessage: String? = null,
    val waitingForAnAnswer: String? = null,
    val weAreOnIt: String? = null,
    val you: String? = null
)
