/*
 * Suggestion list states: none, a list with flags for showing the contact and previous-message
 * entries, or an external link to open.
 */
package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion

internal sealed class SuggestionsState : ViewState {
    object NoSuggestions : SuggestionsState()
    data class Suggestions(
        val suggestions: List<BeaconArticleSuggestion>,
        val showGetInTouch: Boolean,
        val showPreviousMessages: Boolean
    ) : SuggestionsState()

    data class ExternalLink(val url: String) : SuggestionsState()
}
