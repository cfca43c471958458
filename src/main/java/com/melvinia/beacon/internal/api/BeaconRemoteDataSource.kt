package com.melvinia.beacon.internal.api

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ConversationDraft
import com.melvinia.beacon.model.BeaconUser
import okhttp3.MultipartBody

/**
 * The help-desk API as the widget uses it: BeaconRemoteDataSourceImpl over HTTP, MockBeaconApi
 * for the mock build. Failed calls throw (HttpException, IOException) unless a member says
 * otherwise.
 */
interface BeaconRemoteDataSource {

    /**
     * Failures throw rather than returning an empty page, so callers must catch HttpException and
     * IOException.
     */
    suspend fun getConversations(page: Int): BeaconConversationsApi

    /**
     * Returns the id the server gave the uploaded file.
     */
    suspend fun uploadAttachment(attachment: Attachment, part: MultipartBody.Part): String

    /**
     * Returns the id of the created conversation.
     */
    suspend fun createConversation(
        draft: ConversationDraft,
        customFields: List<BeaconCustomFieldValue>,
        timelineEvents: List<TimelineEvent>
    ): String

    /**
     * Sends the user's details and returns the status of the matching customer.
     */
    suspend fun identifyCustomer(user: BeaconUser): BeaconCustomerStatus

    suspend fun getConversationThreads(conversationId: String, page: Int): BeaconConversationThreadsApi

    /**
     * The attachmentIds are ids that uploadAttachment returned.
     */
    suspend fun sendReply(conversationId: String, body: String, attachmentIds: List<String>)

    suspend fun getArticle(articleId: String): BeaconArticle

    /**
     * Not paged: every suggestion arrives in one call.
     */
    suspend fun getSuggestions(): List<BeaconArticleSuggestion>

    /**
     * Not suspending: progress, the body and failures all arrive through the callback.
     */
    fun downloadThreadAttachment(conversationId: String, attachmentId: String, callback: AttachmentCallback)

    /**
     * Paged like getConversations.
     */
    suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi

    /**
     * False when the conversation is not found.
     */
    suspend fun subscribeToConversation(conversationId: String): Boolean

    suspend fun getConfig(): BeaconConfig

    /**
     * Registers this device's push token; false when the app or customer is not found.
     */
    suspend fun registerPushToken(token: String): Boolean

    suspend fun getCustomFields(): List<BeaconCustomField>

    suspend fun getConversation(conversationId: String): BeaconConversation

    /**
     * Returns a count only, so callers need not page through getConversations.
     */
    suspend fun getConversationsCount(): Int

    /**
     * Not paged: the whole agent list arrives in one call.
     */
    suspend fun getAgents(): List<BeaconAgent>
}
