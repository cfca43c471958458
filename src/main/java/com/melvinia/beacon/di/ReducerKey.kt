package com.melvinia.beacon.di

/**
 * Names the reducer of each screen; the name of a constant is the Koin qualifier that
 * ReducerModule registers the reducer under and the matching view model looks it up by.
 */
enum class ReducerKey {
    CONFIG_REDUCER,
    SUGGESTIONS_REDUCER,
    SEARCH_REDUCER,
    SEND_MESSAGE_REDUCER,
    ARTICLE_REDUCER,
    CONVERSATIONS_REDUCER,
    /**
     * Unlike the other reducers, this key has no QualifierType counterpart.
     */
    ATTACHMENT_REDUCER,
    CONVERSATION_REDUCER,
    COMPOSE_REPLY_REDUCER
}
