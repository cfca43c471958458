/*
 * Declares the help-desk HTTP API as a Retrofit interface and builds its implementation.
 * ServiceFactory.create wraps a caller-supplied OkHttpClient in a Retrofit instance that uses a
 * Moshi JSON converter. Every method returns an unexecuted Call, which the caller must execute or
 * enqueue. Templated paths start with the beacon id and resolve against the base URL. Most of them
 * also take a caller-built Authorization header, while customFields and the three @Url methods
 * send none.
 */
package com.melvinia.beacon.internal.api

import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconPushDevice
import com.melvinia.beacon.internal.core.model.BeaconPushToken
import com.melvinia.beacon.internal.model.BeaconAgentsApi
import com.melvinia.beacon.internal.model.BeaconConversation
import com.melvinia.beacon.internal.model.BeaconConversationBody
import com.melvinia.beacon.internal.model.BeaconConversationReplyBody
import com.melvinia.beacon.internal.model.BeaconConversationThreadsApi
import com.melvinia.beacon.internal.model.BeaconConversationsApi
import com.melvinia.beacon.internal.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.model.BeaconCustomFieldApi
import com.melvinia.beacon.internal.model.BeaconCustomerBody
import com.melvinia.beacon.internal.model.BeaconCustomerStatusApi
import com.melvinia.beacon.internal.model.TokenApi
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

internal interface BeaconUiApiService {
    /**
     * Named companion, so callers reach the factory as BeaconUiApiService.create(client) without
     * an instance.
     */
    companion object ServiceFactory {

        /**
         * Retrofit requires a base URL ending in "/", otherwise the last segment is replaced when
         * relative paths are resolved. The system property "beacon.api.url" points it at another
         * server (such as a local stand-in); the help-desk host is the default.
         */
        private var baseUrl = System.getProperty("beacon.api.url", "https://api.support-widget.example/v1/")

        /**
         * Builds a fresh Retrofit on each call and reads baseUrl at that moment. All transport
         * settings come from the passed OkHttpClient, and Moshi turns JSON response bodies into
         * the declared model types.
         */
        fun create(okHttpClient: OkHttpClient): BeaconUiApiService {
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()

            // Returns a dynamic proxy that turns each annotated method into a request template on
            // its first use, so a malformed annotation only surfaces when that method is called.
            return retrofit.create(BeaconUiApiService::class.java)
        }
    }

    /**
     * The Authorization header value is passed in on every call, so the caller must
     * build the full header string.
     */
    @GET("{beaconId}/attachments/{attachmentId}")
    fun downloadAttachment(@Header("Authorization") authorization: String,
                           @Path("beaconId") beaconId: String,
                           @Path("attachmentId") attachmentId: String): Call<ResponseBody>

    /**
     * Takes a full URL instead of a template: an absolute URL is used as given, a relative one is
     * resolved against the base URL, and no Authorization header is added.
     */
    @GET
    fun downloadAttachment(@Url url: String): Call<ResponseBody>

    /**
     * Sends the file as one part of a multipart/form-data body. The caller builds that part,
     * including its form name, filename and media type.
     */
    @Multipart
    @POST("{beaconId}/attachments")
    fun uploadAttachment(@Header("Authorization") authorization: String,
                         @Path("beaconId") beaconId: String,
                         @Part file: MultipartBody.Part): Call<ResponseBody>

    /**
     * Removes an attachment using the same beacon and attachment ids that the templated download
     * takes.
     */
    @DELETE("{beaconId}/attachments/{attachmentId}")
    fun deleteAttachment(@Header("Authorization") authorization: String,
                         @Path("beaconId") beaconId: String,
                         @Path("attachmentId") attachmentId: String): Call<ResponseBody>

    /**
     * Paged list: the page number is sent as ?page=N, and each call fetches a single page.
     */
    @GET("{beaconId}/conversations")
    fun conversations(@Header("Authorization") authorization: String,
                      @Path("beaconId") beaconId: String,
                      @Query("page") page: Int): Call<BeaconConversationsApi>

    @GET("{beaconId}/conversations/count")
    fun conversationsCount(@Header("Authorization") authorization: String,
                           @Path("beaconId") beaconId: String): Call<BeaconConversationsCountApi>

    @GET("{beaconId}/conversations/{conversationId}")
    fun conversation(@Header("Authorization") authorization: String,
                     @Path("beaconId") beaconId: String,
                     @Path("conversationId") conversationId: String): Call<BeaconConversation>

    /**
     * deviceId and name go into the query string, URL-encoded by Retrofit, and the reply is parsed
     * as TokenApi.
     */
    @GET("{beaconId}/chat/token")
    fun chatToken(@Header("Authorization") authorization: String,
                  @Path("beaconId") beaconId: String,
                  @Query("deviceId") deviceId: String,
                  @Query("name") name: String): Call<TokenApi>

    /**
     * Call<Void> discards any response body, so only the response status shows whether the
     * conversation was created.
     */
    @POST("{beaconId}/conversations")
    fun createConversation(@Header("Authorization") authorization: String,
                           @Path("beaconId") beaconId: String,
                           @Body body: BeaconConversationBody): Call<Void>

    // Conversations
    @POST("{beaconId}/conversations/{conversationId}/reply")
    fun sendReply(@Header("Authorization") authorization: String,
                  @Path("beaconId") beaconId: String,
                  @Path("conversationId") conversationId: String,
                  @Body body: BeaconConversationReplyBody): Call<Void>

    /**
     * Uses PUT, and the reply is parsed as a customer status object rather than being discarded.
     */
    @PUT("{beaconId}/customers")
    fun identifyCustomer(@Header("Authorization") authorization: String,
                         @Path("beaconId") beaconId: String,
                         @Body body: BeaconCustomerBody): Call<BeaconCustomerStatusApi>

    /**
     * The only beacon-path endpoint here that sends no Authorization header.
     */
    @GET("{beaconId}/fields/contact-form")
    fun customFields(@Path("beaconId") beaconId: String): Call<BeaconCustomFieldApi>

    /**
     * The Kotlin parameter appId fills the {vendorId} path segment, and the body is sent as
     * BeaconPushToken JSON.
     */
    @PUT("{beaconId}/mobile-apps/{vendorId}/push-tokens/{deviceId}")
    fun registerPushToken(@Header("Authorization") authorization: String,
                          @Path("beaconId") beaconId: String,
                          @Path("vendorId") appId: String,
                          @Path("deviceId") deviceId: String,
                          @Body body: BeaconPushToken): Call<ResponseBody>

    @PUT("{beaconId}/conversations/{conversationId}/mobile-subscriber")
    fun subscribeToConversation(@Header("Authorization") authorization: String,
                                @Path("beaconId") beaconId: String,
                                @Path("conversationId") conversationId: String,
                                @Body body: BeaconPushDevice): Call<ResponseBody>

    /**
     * Threads are paged like the conversation list, with one page number per call.
     */
    @GET("{beaconId}/conversations/{conversationId}/threads")
    fun conversationThreads(@Header("Authorization") authorization: String,
                            @Path("beaconId") beaconId: String,
                            @Path("conversationId") conversationId: String,
                            @Query("page") page: Int): Call<BeaconConversationThreadsApi>

    /**
     * This attachment path is nested under a conversation and is separate from the beacon-level
     * attachment endpoints above.
     */
    @GET("{beaconId}/conversations/{conversationId}/attachments/{attachmentId}")
    fun downloadThreadAttachment(@Header("Authorization") authorization: String,
                                 @Path("beaconId") beaconId: String,
                                 @Path("conversationId") conversationId: String,
                                 @Path("attachmentId") attachmentId: String): Call<ResponseBody>

    /**
     * The config is fetched from a caller-supplied URL rather than a path template.
     */
    @GET
    fun beacon(@Url url: String): Call<BeaconConfig>

    @GET
    fun agents(@Url url: String): Call<BeaconAgentsApi>
}
