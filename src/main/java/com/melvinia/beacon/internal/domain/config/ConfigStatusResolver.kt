/*
 * Picks the first view state for a new session. It fetches the remote config, returns Home at once
 * if a chat is active, and identifies a logged-in customer. Otherwise it maps the selected screen
 * and the config flags to a view state. loadStatus is the only non-private method. chatStatus and
 * contactFormStatus only map flags. messagingStatus may query the conversation count, and
 * identifyCustomer writes a datastore flag. Any throwable raised along the way is turned into an
 * error state instead of propagating.
 */
package com.melvinia.beacon.internal.domain.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.internal.domain.navigation.NavHelper
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.internal.store.ViewStates
import com.melvinia.beacon.model.BeaconScreens
import java.io.IOException

internal class ConfigStatusResolver(
    private val datastore: BeaconDatastore,
    private val repository: BeaconRepository,
    private val apiClient: BeaconRemoteDataSource,
    private val navHelper: NavHelper
) {
    /**
     * The chat screen resolves to Home only when chat is enabled in the config, and to ConfigError
     * otherwise.
     */
    private fun chatStatus(isChatEnabled: Boolean): ViewStates {
        return when (isChatEnabled) {
            true -> ViewStates.Home
            false -> ViewStates.ConfigError
        }
    }

    /**
     * With messaging off, docs are ignored and the result is ConfigError. With messaging on, docs
     * enabled gives SendMessage and docs disabled gives MessageFallback.
     */
    private fun contactFormStatus(
        messagingEnabled: Boolean,
        docsEnabled: Boolean
    ): ViewStates {
        return when (messagingEnabled) {
            true -> when (docsEnabled) {
                true -> ViewStates.SendMessage
                false -> ViewStates.MessageFallback
            }
            false -> ViewStates.ConfigError
        }
    }

    @Throws(IOException::class)
    private suspend fun messagingStatus(
        messagingEnabled: Boolean,
        isChatEnabled: Boolean
    ): ViewStates {
        return when (messagingEnabled) {
            true -> {
                // The conversation count is fetched only for logged-in users. A guest gets the
                // same chat-based choice as a user with zero conversations.
                if (datastore.isLoggedIn) {
                    val conversationCount = repository.fetchConversationsCount()
                    if (conversationCount > 0) {
                        ViewStates.Conversations(true)
                    } else {
                        // no conversations
                        if (isChatEnabled) {
                            ViewStates.MessageFallback
                        } else {
                            ViewStates.MessageOnly
                        }
                    }
                } else {
                    // not logged in yet
                    if (isChatEnabled) {
                        ViewStates.MessageFallback
                    } else {
                        ViewStates.MessageOnly
                    }
                }
            }
            false -> ViewStates.ConfigError
        }
    }

    private suspend fun identifyCustomer() {
        val user = datastore.beaconUser
        val customerStatus = apiClient.identifyCustomer(user)
        // The flag becomes true only when the API reports NOT_CREATED, and any other status sets
        // it to false.
        datastore.shouldIdentifyCustomer = customerStatus == BeaconCustomerStatus.NOT_CREATED
    }

    @Throws(IOException::class)
    private suspend fun resolveScreenStatus(
        selectedScreen: BeaconScreens,
        messagingEnabled: Boolean,
        docsEnabled: Boolean,
        isChatEnabled: Boolean
    ): ViewStates {
        return when (selectedScreen) {
            BeaconScreens.ARTICLE_SCREEN -> {
                // The selected screen's args must hold at least one element. Otherwise the index
                // lookup throws, and loadStatus returns that as an ErrorState.
                ViewStates.Article(datastore.beaconSelectedScreen.args[0])
            }
            BeaconScreens.SEARCH_SCREEN -> {
                ViewStates.Search(datastore.beaconSelectedScreen.args[0])
            }
            BeaconScreens.PREVIOUS_MESSAGES -> {
                // Conversations receives true only when docs are disabled.
                ViewStates.Conversations(!docsEnabled)
            }
            BeaconScreens.CONTACT_FORM_SCREEN -> {
                contactFormStatus(messagingEnabled, docsEnabled)
            }
            BeaconScreens.CHAT -> {
                chatStatus(isChatEnabled)
            }
            BeaconScreens.DEFAULT -> {
                // Docs take precedence on the default screen. For example, docs on with messaging
                // off gives Suggestions, not ConfigError.
                if (docsEnabled) {
                    ViewStates.Suggestions
                } else {
                    messagingStatus(messagingEnabled, isChatEnabled)
                }
            }
        }
    }

    /**
     * Returns the initial status to load when starting a new session, based on the
     * loaded config and the selected screen. Any failure is returned as an error state.
     */
    suspend fun loadStatus(): ViewState {
        return try {
            val config = repository.fetchConfig()

            // This check runs after fetchConfig, so a failed config fetch yields an ErrorState
            // even when a chat is active. An active chat also skips customer identification.
            if (navHelper.hasActiveChat()) {
                ViewStates.Home
            } else {
                if (datastore.isLoggedIn) {
                    // Identification finishes before the screen is resolved, and a failure here
                    // skips resolution and returns an ErrorState.
                    identifyCustomer()
                }
                resolveScreenStatus(
                    selectedScreen = datastore.beaconSelectedScreen.screen,
                    messagingEnabled = config.messagingEnabled,
                    docsEnabled = config.docsEnabled,
                    isChatEnabled = config.messaging.chatEnabled
                )
            }
        } catch (error: Throwable) {
            // Exceptions from the config fetch, the identification call, the conversation count
            // and the args lookup all end here.
            ViewState.ErrorState(error)
        }
    }
}
