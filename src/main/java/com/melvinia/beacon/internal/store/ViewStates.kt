package com.melvinia.beacon.internal.store

/**
 * The routing results of the config screen: each one names the screen the session starts on.
 */
internal sealed class ViewStates : ViewState {
    /**
     * asRoot: the conversations screen is the root of the session (nothing behind it).
     */
    data class Conversations(val asRoot: Boolean) : ViewStates()
    object Home : ViewStates()
    object MessageOnly : ViewStates()
    object MessageFallback : ViewStates()
    object SendMessage : ViewStates()
    object ConfigError : ViewStates()
    /**
     * Article carries the slug to open, and Search carries the query to run first.
     */
    data class Article(val slug: String) : ViewStates()
    data class Search(val query: String) : ViewStates()
    object Suggestions : ViewStates()
}
