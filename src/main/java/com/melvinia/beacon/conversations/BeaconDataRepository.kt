/*
 * Serves Beacon data to callers, passing most requests straight to the remote data source and
 * keeping two short-lived caches. Config is refetched at most once a minute and stored in the
 * datastore only when valid. Every fetchConfig call then reads the datastore's config with
 * overrides and pushes its colour and labels into the shared colour and string holders. Agents are
 * kept in memory for three minutes. Both caches count as stale once the datastore's beaconId stops
 * matching the stored config's id.
 */
package com.melvinia.beacon.conversations

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.Labels
import com.melvinia.beacon.internal.extensions.parseColor
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import java.io.IOException
import org.threeten.bp.LocalDateTime

class BeaconDataRepository(
        private val apiClient: BeaconRemoteDataSource,
        private val datastore: BeaconDatastore,
        private val colours: BeaconColours,
        private val stringResolver: BeaconStrings
) : BeaconRepository {
    /**
     * Set only when a valid config is stored, so while fetches return invalid configs it stays
     * null and every fetchConfig call goes to the network.
     */
    private var configFetchedAt: LocalDateTime? = null
    private var agentsFetchedAt: LocalDateTime? = null
    /**
     * Cached agent list, returned as is until agentsFetchedAt expires.
     */
    private var agents: List<BeaconAgent> = listOf()

    @Throws(IOException::class)
    override suspend fun fetchConversations(
            page: Int
    ): BeaconConversationsApi {
        return apiClient.getConversations(page)
    }

    @Throws(IOException::class)
    override suspend fun fetchConversationThreads(
            conversationId: String,
            page: Int
    ): BeaconConversationThreadsApi {
        return apiClient.getConversationThreads(conversationId, page)
    }

    @Throws(IOException::class)
    override suspend fun fetchArticle(
            articleId: String
    ): BeaconArticle {
        return apiClient.getArticle(articleId)
    }

    @Throws(IOException::class)
    override suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion> {
        return apiClient.getSuggestions()
    }

    @Throws(IOException::class)
    override suspend fun searchArticles(
            query: String,
            page: Int
    ): BeaconArticleSearchApi {
        return apiClient.searchArticles(query, page)
    }

    @Throws(IOException::class)
    override suspend fun fetchConversation(
            conversationId: String
    ): BeaconConversation {
        return apiClient.getConversation(conversationId)
    }

    @Throws(IOException::class)
    override suspend fun fetchConfig(): BeaconConfig {
        // With a fetch at 10:00:00, a call at 10:00:45 gives 09:59:45, not after the fetch, so the
        // network is skipped; a call at 10:01:05 gives 10:00:05 and refetches.
        if (isExpired(configFetchedAt, REFRESH_INTERVAL_SECONDS)) {
            storeConfig(apiClient.getConfig())
        }

        // Read back from the datastore, so an invalid fresh config still returns the previously
        // stored one.
        val config = datastore.getConfigWithOverrides()
        applyTheme(config.display.color, config.labels)

        return config
    }

    private fun storeConfig(config: BeaconConfig) {
        // An invalid config neither replaces the stored one nor resets the timestamp.
        if (config.isValid) {
            datastore.config = config
            configFetchedAt = LocalDateTime.now()
        }
    }

    private fun applyTheme(colorString: String, labels: Labels) {
        colours.setPrimaryColour(colorString.parseColor())
        stringResolver.setLabels(labels)
    }

    @Throws(IOException::class)
    override suspend fun fetchCustomFields(): List<BeaconCustomField> {
        if (!datastore.contactFormOptions.customFieldsEnabled) {
            return emptyList()
        }

        return apiClient.getCustomFields()
    }

    @Throws(IOException::class)
    override suspend fun fetchConversationsCount(): Int {
        return apiClient.getConversationsCount()
    }

    /**
     * The MIME types the contact form accepts as attachments: any type when the form allows
     * attachments, none otherwise.
     */
    override suspend fun fetchFileTypes(): List<String> {
        return if (datastore.contactFormOptions.allowAttachments) listOf("*/*") else emptyList()
    }

    @Throws(IOException::class)
    override suspend fun fetchAgents(): List<BeaconAgent> {
        // Agents use three times the config interval, 180 seconds.
        if (isExpired(agentsFetchedAt, REFRESH_INTERVAL_SECONDS * 3)) {
            agents = apiClient.getAgents()
            agentsFetchedAt = LocalDateTime.now()
        }

        return agents
    }

    // Stale when never fetched, fetched for another beacon, or older than the given interval
    private fun isExpired(fetchedAt: LocalDateTime?, expirySeconds: Long): Boolean {

        return fetchedAt?.let { fetchedAt ->
            val beaconSessionMatches = datastore.beaconId == datastore.getConfigWithOverrides().id

            if (beaconSessionMatches) {
                LocalDateTime.now()
                        .minusSeconds(expirySeconds)
                        .isAfter(fetchedAt)
            } else {
                true
            }
        } ?: true
    }

    companion object {
        private const val REFRESH_INTERVAL_SECONDS = 60L
    }
}
