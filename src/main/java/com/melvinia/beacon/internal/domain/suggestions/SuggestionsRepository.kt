package com.melvinia.beacon.internal.domain.suggestions

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.internal.store.SuggestionsState
import java.io.IOException

/**
 * Loads the docs home: the config first (so colours, labels and the messaging flags are current,
 * even when this screen is the first one opened), then the suggestions the API computes.
 */
internal class SuggestionsRepository(
    private val datastore: BeaconDatastore,
    private val repository: BeaconRepository
) {

    /**
     * NoSuggestions when the API has none, so the screen can offer the contact form instead.
     */
    @Throws(IOException::class)
    suspend fun loadSuggestions(): SuggestionsState {
        // Its result is not used here. A failure here is thrown before the suggestions are
        // requested.
        repository.fetchConfig()
        val suggestions = repository.fetchArticleSuggestions()

        // The messaging and chat flags are read only for a non-empty result; NoSuggestions carries
        // none.
        return if (suggestions.isEmpty()) {
            SuggestionsState.NoSuggestions
        } else {
            SuggestionsState.Suggestions(
                suggestions = suggestions,
                // "Get in touch" leads to the contact form or the chat, so either one enables it;
                // previous messages exist only where messages can be sent.
                showGetInTouch = datastore.messagingEnabled || datastore.chatEnabled,
                showPreviousMessages = datastore.messagingEnabled
            )
        }
    }
}
