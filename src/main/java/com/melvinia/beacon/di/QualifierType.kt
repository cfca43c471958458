package com.melvinia.beacon.di

/**
 * Names the view model of each screen; the name of a constant is the Koin qualifier that
 * ReducerModule registers the screen's BeaconViewModel under and the activity resolves it by.
 */
enum class QualifierType {
    /**
     * Renaming a constant changes its qualifier and breaks the lookup.
     */
    CONFIG,
    SUGGESTIONS,
    SEARCH,
    SEND_MESSAGE,
    ARTICLE,
    CONVERSATIONS,
    CONVERSATION,
    COMPOSE_REPLY
}
