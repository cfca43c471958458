/*
 * Implements the Beacon remote data source as a thin layer over two Retrofit services, with every
 * request aimed at the beacon id held in the datastore. User-scoped calls go through uiApiService
 * and carry an auth header that is rebuilt from the datastore each time. Article, search and
 * suggestion lookups go through coreApiService without that header, and article and search
 * responses also pass through the cookie handler. Suspend methods await each call and turn
 * failures into thrown exceptions, except that a 404 becomes false or zero in three places.
 * Attachment downloads are queued and report through a callback instead of suspending.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.common.cookies.CookieResponseHandler
import com.melvinia.beacon.internal.core.api.BeaconApiService
import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticleSuggestion
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationBody
import com.melvinia.beacon.internal.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomerBody
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.model.TimelineEvent
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ConversationDraft
import com.melvinia.beacon.model.BeaconUser
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import ru.gildor.coroutines.retrofit.Result
import ru.gildor.coroutines.retrofit.awaitResponse
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrThrow

internal class BeaconRemoteDataSourceImpl(
    private val datastore: BeaconDatastore,
    private val uiApiService: BeaconUiApiService,
    private val coreApiService: BeaconApiService,
    private val cookiePersister: CookieResponseHandler
) : BeaconRemoteDataSource {

    /**
     * Each %s template is filled with datastore.beaconId by String.format, so the path becomes the
     * base URL, then the beacon id, then /docs/suggestions.
     */
    private val suggestionsUrl = "${BeaconApiService.baseUrl}%s/docs/suggestions"
    private val agentsUrl = "${BeaconApiService.baseUrl}%s/agents"
    private val beaconUrl = "${BeaconApiService.baseUrl}%s"
    /**
     * OkHttp looks up header names without regard to case, so "Resource-Id" in uploadAttachment
     * reads the same header as this constant.
     */
    private val resourceIdHeader = "Resource-ID"


    /**
     * The page is passed through for paging; any non-success result throws via getOrThrow.
     */
    override suspend fun getConversations(page: Int): BeaconConversationsApi {
        // The header is built per call, so a change to the datastore's email, signature or auth
        // type applies from the next request on.
        val authToken = buildAuthHeader()
        return uiApiService.conversations(
            authToken,
            datastore.beaconId,
            page
        ).awaitResult().getOrThrow()
    }

    override suspend fun uploadAttachment(
        attachment: Attachment,
        part: MultipartBody.Part
    ): String {
        val authToken = buildAuthHeader()
        val response = uiApiService.uploadAttachment(
            authToken,
            datastore.beaconId,
            part
        ).awaitResponse()

        // The server returns the new attachment's id in a response header, not the body; a non-2xx
        // status throws HttpException so callers can read its code.
        val resourceId = if (response.isSuccessful) {
            response.headers()["Resource-Id"]
        } else {
            throw HttpException(response)
        }

        // A successful response that lacks the header is also reported as an HttpException.
        return resourceId ?: throw HttpException(response)
    }

    override suspend fun createConversation(
        draft: ConversationDraft,
        customFields: List<BeaconCustomFieldValue>,
        timelineEvents: List<TimelineEvent>
    ): String {
        // Timeline events are converted to their API form before they go into the request body.
        val events = TimelineEvent.convertTimelineEventListForApi(timelineEvents)
        // The leading arguments are positional and must follow the BeaconConversationBody
        // constructor order; name and subject are passed by name.
        val body = BeaconConversationBody(
            draft.email,
            draft.message,
            draft.threadSources,
            customFields,
            draft.attachmentIds,
            events,
            name = draft.name,
            subject = draft.subject
        )

        val authToken = buildAuthHeader()
        val response = uiApiService
            .createConversation(
                authToken,
                datastore.beaconId,
                body
            ).awaitResponse()

        val id = if (response.isSuccessful) {
            response.headers()[resourceIdHeader]
        } else {
            throw HttpException(response)
        }

        // This assumes a success response carries the Resource-ID header; if it is absent, !!
        // throws NullPointerException.
        return id!!
    }

    override suspend fun identifyCustomer(user: BeaconUser): BeaconCustomerStatus {
        val authToken = buildAuthHeader()
        // Only the name and custom attributes go in the body; the email reaches the server through
        // the auth header.
        val body = BeaconCustomerBody(user.name, user.customAttributes)
        return uiApiService
            .identifyCustomer(
                authToken,
                datastore.beaconId,
                body
            ).awaitResult().getOrThrow()
            .status
    }

    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int
    ): BeaconConversationThreadsApi {
        val authToken = buildAuthHeader()
        return uiApiService.conversationThreads(
            authToken,
            datastore.beaconId,
            conversationId,
            page
        ).awaitResult().getOrThrow()
    }

    override suspend fun sendReply(
        conversationId: String,
        body: String,
        attachmentIds: List<String>
    ) {
        val authToken = buildAuthHeader()

        val model =
            BeaconConversationReplyBody(body, attachmentIds)
        val response = uiApiService
            .sendReply(
                authToken,
                datastore.beaconId,
                conversationId,
                model
            ).awaitResponse()

        // The reply returns no value, so the only outcome a caller sees is this exception on a
        // non-2xx status.
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
    }

    override suspend fun getArticle(articleId: String): BeaconArticle {
        // Unlike the conversation calls, article lookups send no auth header and address the
        // beacon only by id.
        val result = coreApiService.article(datastore.beaconId, articleId).awaitResult()

        return when (result) {
            is Result.Error -> throw result.exception
            is Result.Exception -> throw result.exception
            is Result.Ok -> {
                // Result.Ok exposes the raw response, which lets the session cookies be stored
                // before the article value is returned.
                cookiePersister.storeSessionCookies(result.response)
                result.value
            }
        }
    }

    override suspend fun getSuggestions(): List<BeaconArticleSuggestion> {
        val url = String.format(suggestionsUrl, datastore.beaconId)

        return coreApiService
            .suggestions(url)
            .awaitResult()
            .getOrThrow().items
    }

    override fun downloadThreadAttachment(
        conversationId: String,
        attachmentId: String,
        callback: AttachmentCallback
    ) {
        // onStart runs on the caller's thread before the request is queued; later results come
        // through RetrofitDownloadCallback.
        callback.onStart()

        val authToken = buildAuthHeader()

        uiApiService
            .downloadThreadAttachment(
                authToken,
                datastore.beaconId,
                conversationId,
                attachmentId
            ).enqueue(RetrofitDownloadCallback(callback))
    }

    override suspend fun searchArticles(query: String, page: Int): BeaconArticleSearchApi {
        val result = coreApiService
            .search(datastore.beaconId, query, page).awaitResult()

        return when (result) {
            is Result.Error -> throw result.exception
            is Result.Exception -> throw result.exception
            is Result.Ok -> {
                cookiePersister.storeSessionCookies(result.response)
                result.value
            }
        }
    }

    override suspend fun subscribeToConversation(conversationId: String): Boolean {
        val authToken = buildAuthHeader()
        // The install id identifies this device for push delivery on the conversation.
        val device = BeaconPushDevice(datastore.installId)
        val response = uiApiService.subscribeToConversation(
            authToken,
            datastore.beaconId,
            conversationId,
            device
        ).awaitResponse()

        // Success gives true, 404 gives false, and any other error status throws through
        // falseIfNotFound.
        return if (!response.isSuccessful) falseIfNotFound(response) else true
    }

    override suspend fun getConfig(): BeaconConfig {
        val url = String.format(beaconUrl, datastore.beaconId)
        // The beacon config is fetched by full URL and without an auth header.
        return uiApiService.beacon(url).awaitResult().getOrThrow()
    }

    override suspend fun registerPushToken(token: String): Boolean {
        val authToken = buildAuthHeader()
        val beaconId = datastore.beaconId
        val installId = datastore.installId
        val appId = datastore.appId
        val pushToken =
            BeaconPushToken(
                token
            )
        val response = uiApiService.registerPushToken(
            authToken,
            beaconId,
            appId,
            installId,
            pushToken
        ).execute()

        return if (response.isSuccessful) true else falseIfNotFound(response)
    }

    override suspend fun getCustomFields(): List<BeaconCustomField> {
        // No auth header is sent; only the items list of the response is returned.
        return uiApiService.customFields(datastore.beaconId)
            .awaitResult().getOrThrow().items
    }

    override suspend fun getConversation(conversationId: String): BeaconConversation {
        val authToken = buildAuthHeader()
        return uiApiService
            .conversation(
                authToken,
                datastore.beaconId,
                conversationId
            ).awaitResult().getOrThrow()
    }

    override suspend fun getConversationsCount(): Int {
        val authToken = buildAuthHeader()
        // A 404 reports zero conversations, while transport failures and other HTTP errors
        // propagate as exceptions.
        return when (val result = uiApiService.conversationsCount(
            authToken,
            datastore.beaconId
        ).awaitResult()) {
            is Result.Error -> zeroIfNotFound(result)
            is Result.Exception -> throw result.exception
            is Result.Ok -> result.value.count
        }
    }

    override suspend fun getAgents(): List<BeaconAgent> {
        val url = String.format(agentsUrl, datastore.beaconId)
        return uiApiService.agents(url).awaitResult().getOrThrow().items
    }

    /**
     * Example: a 404 response returns false, while a 500 response throws an HttpException that
     * wraps it.
     */
    private fun falseIfNotFound(response: Response<ResponseBody>): Boolean {
        if (response.code() != 404) {
            throw HttpException(response)
        } else {
            return false
        }
    }

    /**
     * Result.Error carries both the response and an exception; the code is checked on the response
     * and the carried exception is rethrown for anything but 404.
     */
    private fun zeroIfNotFound(result: Result.Error): Int {
        if (result.response.code() != 404) {
            throw result.exception
        } else {
            return 0
        }
    }

    /**
     * Authentication header sent with the user requests.
     *
     * If the auth type is not basic and a signature is present,
     * the email is sent together with the signature; otherwise
     * the email is sent together with the install id as DeviceId.
     */
    private fun buildAuthHeader(): String {
        val email = datastore.email
        val signature = datastore.signature

        // Example: with a non-basic auth type and signature "s1" the header ends in Signature=s1,
        // but an empty or null signature falls back to the DeviceId form.
        return if (datastore.authType == BeaconAuthType.basic || signature.isNullOrEmpty()) {
            "Beacon Email=$email,DeviceId=${datastore.installId}"
        } else {
            "Beacon Email=$email,Signature=$signature"
        }
    }

    /**
     * This adapts Retrofit's Callback to AttachmentCallback. Both transport failures and HTTP
     * error statuses end in onError.
     */
    private class RetrofitDownloadCallback(private val callback: AttachmentCallback) : Callback<okhttp3.ResponseBody> {
        override fun onFailure(
            call: Call<okhttp3.ResponseBody>,
            t: Throwable
        ) {
            // Transport errors such as timeouts are passed to the callback unchanged.
            callback.onError(t)
        }

        override fun onResponse(
            call: Call<okhttp3.ResponseBody>,
            response: Response<okhttp3.ResponseBody>
        ) {
            if (response.isSuccessful) {
                // The callback receives the open ResponseBody and must read and close it itself.
                callback.onResponse(response.body()!!)
            } else {
                // The HTTP status is not passed on, so every error status reaches onError as the
                // same generic Throwable.
                callback.onError(Throwable("Server contact failed"))
            }
        }
    }
}
