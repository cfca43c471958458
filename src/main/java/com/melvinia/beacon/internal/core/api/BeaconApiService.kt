package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.internal.core.model.BeaconArticle
import com.melvinia.beacon.internal.core.model.BeaconArticleSearchApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionsApi
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit endpoints of the docs (knowledge base) API on the CDN host. None sends an Authorization
 * header; the docs session is carried by cookies (DocsCookieInterceptor, CookieResponseHandler).
 */
internal interface BeaconApiService {
    companion object Factory {

        /**
         * The CDN/docs host, ending in "/" as Retrofit requires. The system property
         * "beacon.cdn.url" points it at another server (such as a local stand-in); the CDN host is
         * the default. The config, agents and suggestions URLs are built on it too.
         */
        val baseUrl: String = System.getProperty("beacon.cdn.url", "https://beacon-cdn.example/v1/")

        fun create(okHttpClient: OkHttpClient): BeaconApiService {
            // The given client supplies all interceptors (user agent, cookies, logging); Retrofit
            // adds none.
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create())
                .build()

            return retrofit.create(BeaconApiService::class.java)
        }
    }

    /**
     * The path has no leading "/", so it is appended to the base path. With a base ending in "v1/"
     * the request path is "v1/<beaconId>/docs/articles/<articleId>".
     */
    @GET("{beaconId}/docs/articles/{articleId}")
    fun article(@Path("beaconId") beaconId: String,
                @Path("articleId") articleId: String): Call<BeaconArticle>

    /**
     * Takes the full suggestions URL, built from the beacon id.
     */
    @GET
    fun suggestions(@Url url: String): Call<BeaconArticlesSuggestionsApi>

    /**
     * The query is URL-encoded by Retrofit; pages are numbered from 1.
     */
    @GET("{beaconId}/docs/search")
    fun search(@Path("beaconId") beaconId: String,
               @Query("query") query: String,
               @Query("page") page: Int): Call<BeaconArticleSearchApi>
}
