package com.melvinia.beacon.conversations

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import java.io.IOException

/**
 * The widget's data as the screens read it: the API behind it, with config and agents cached and
 * the config's colour and labels applied when it is loaded. Failed requests throw.
 */
interface BeaconRepository {

    @Throws(IOException::class)
    suspend fun fetchConversations(page: Int): BeaconConversationsApi

    @Throws(IOException::class)
    suspend fun fetchConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi

    @Throws(IOException::class)
    suspend fun fetchArticle(articleId: String): BeaconArticle

    /**
     * This call is not paged, unlike searchArticles and the conversation lists.
     */
    @Throws(IOException::class)
    suspend fun fetchArticleSuggestions(): List<BeaconArticleSuggestion>

    @Throws(IOException::class)
    suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi

    /**
     * Loads one conversation, unlike the paged list and thread calls above.
     */
    @Throws(IOException::class)
    suspend fun fetchConversation(conversationId: String): BeaconConversation

    /**
     * The stored config with the overrides applied.
     */
    @Throws(IOException::class)
    suspend fun fetchConfig(): BeaconConfig

    /**
     * Empty when the contact form has custom fields turned off.
     */
    @Throws(IOException::class)
    suspend fun fetchCustomFields(): List<BeaconCustomField>

    /**
     * MIME types the contact form accepts as attachments.
     */
    suspend fun fetchFileTypes(): List<String>

    /**
     * The number of the customer's conversations.
     */
    @Throws(IOException::class)
    suspend fun fetchConversationsCount(): Int

    /**
     * Cached after the first load, like the config, so repeated calls need not reach the API.
     */
    @Throws(IOException::class)
    suspend fun fetchAgents(): List<BeaconAgent>
}
