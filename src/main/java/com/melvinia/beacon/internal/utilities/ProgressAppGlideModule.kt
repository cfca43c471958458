/*
 * Routes Glide's URL image loads through an OkHttp client whose network interceptor wraps each
 * response body, so that every read reports the running byte count for that URL. Callers register
 * a ProgressCallback under a URL string with expect before the load starts. The dispatcher looks
 * the callback up by the request URL, throttles updates by its updateThreshold and posts them to
 * the main thread. Callbacks and last-reported buckets live in shared static WeakHashMaps keyed by
 * URL string, and both entries are removed once the bytes read reach the expected length.
 */
package com.melvinia.beacon.internal.utilities

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import java.io.IOException
import java.io.InputStream
import java.util.WeakHashMap
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

/**
 * A [com.bumptech.glide.module.GlideModule] that listens to progress of network requests and
 * propagates those events to [ProgressCallback]s.
 */
@GlideModule
class ProgressAppGlideModule : AppGlideModule() {

  override fun registerComponents(
    context: Context,
    glide: Glide,
    registry: Registry
  ) {
    super.registerComponents(context, glide, registry)
    val client = OkHttpClient.Builder()
      .addNetworkInterceptor(Interceptor(::networkInterceptor))
      .build()
    // Replacing Glide's GlideUrl-to-InputStream loader makes its network image fetches use this
    // client, so the interceptor sees them.
    registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
  }

  /**
   * Proceeds with the request first, then swaps in a body that reports progress as Glide consumes
   * it; each response gets a new dispatcher, but all dispatchers share the companion maps.
   */
  private fun networkInterceptor(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val response = chain.proceed(request)
    val listener = ProgressDispatcher()
    val progressResponseBody = ProgressResponseBody(request.url(), response.body()!!, listener)
    return response.newBuilder()
      .body(progressResponseBody)
      .build()
  }

  private interface UrlProgressListener {
    fun onProgress(
      url: HttpUrl,
      bytesRead: Long,
      expectedLength: Long
    )
  }

  private class ProgressResponseBody constructor(
    private val url: HttpUrl,
    private val responseBody: ResponseBody,
    private val progressListener: UrlProgressListener
  ) : ResponseBody() {

    /**
     * Created lazily and kept, so repeated source() calls share one buffer and one running byte
     * total.
     */
    private var bufferedSource: BufferedSource? = null

    override fun contentType() = responseBody.contentType()

    override fun contentLength() = responseBody.contentLength()

    override fun source(): BufferedSource {
      if (bufferedSource == null) {
        val source = responseBody.source()
        val wrappedSource = wrapSource(source)
        bufferedSource = Okio.buffer(wrappedSource)
      }
      return bufferedSource!!
    }

    private fun wrapSource(source: Source): Source {
      return object : ForwardingSource(source) {
        /**
         * Cumulative across reads; at end of stream (-1) it is set to contentLength, so the last
         * report reads, for example, 4096 of 4096.
         */
        private var totalBytesRead: Long = 0

        @Throws(IOException::class)
        override fun read(
          sink: Buffer?,
          byteCount: Long
        ): Long {
          val bytesRead = super.read(sink!!, byteCount)
          val fullLength = responseBody.contentLength()
          if (bytesRead == -1L) {
            totalBytesRead = fullLength
          } else {
            totalBytesRead += bytesRead
          }
          progressListener.onProgress(url, totalBytesRead, fullLength)
          return bytesRead
        }
      }
    }
  }

  private class ProgressDispatcher : UrlProgressListener {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onProgress(
      url: HttpUrl,
      bytesRead: Long,
      expectedLength: Long
    ) {
      val key = url.toString()
      // URLs with no registered callback are ignored, and the lookup uses the full URL string,
      // which must equal the string given to expect.
      val callback = LISTENERS[key] ?: return
      // The entries are cleared before the notify check, but the final update still goes out:
      // shouldNotify returns true when the counts are equal, and otherwise finds no stored bucket.
      if (expectedLength <= bytesRead) {
        clearUrl(key)
      }
      if (shouldNotify(key, bytesRead, expectedLength, callback.updateThreshold)) {
        // Posting to the main looper makes onProgressChanged run on the UI thread rather than the
        // network thread.
        mainHandler.post(
          ProgressPostRunnable(
            callback,
            bytesRead,
            expectedLength
          )
        )
      }
    }

    private class ProgressPostRunnable internal constructor(
      private val callback: ProgressCallback,
      private val bytesRead: Long,
      private val expectedLength: Long
    ) : Runnable {
      override fun run() {
        callback.onProgressChanged(bytesRead, expectedLength)
      }
    }

    /**
     * Zero threshold, zero bytes and completion always notify. Otherwise progress is bucketed:
     * with threshold 5, 300 of 1000 bytes gives 100*300/1000/5 = 6, and the next update fires when
     * the bucket becomes 7 at 35%.
     */
    private fun shouldNotify(
      url: String,
      bytesRead: Long,
      expectedLength: Long,
      updateThreshold: Float
    ): Boolean {
      if (updateThreshold == 0f ||
        bytesRead == 0L ||
        expectedLength == bytesRead
      ) {
        return true
      }
      val percent =
        (100f * bytesRead / expectedLength / updateThreshold).toLong()
      val lastPercent = lastPercents[url]
      return if (lastPercent == null ||
        percent != lastPercent
      ) {
        lastPercents[url] = percent
        true
      } else {
        false
      }
    }

    companion object {
      /**
       * Filled by expect and emptied per URL by clearUrl when a download reaches its expected
       * length.
       */
      val LISTENERS = WeakHashMap<String, ProgressCallback>()
      private val lastPercents = WeakHashMap<String, Long>()

      fun clearUrl(url: String) {
        LISTENERS.remove(url)
        lastPercents.remove(url)
      }
    }
  }

  interface ProgressCallback {
    /**
     * The percent to update at. 1.0 would update every 1%, 5.0 would update every 5%, etc.
     */
    val updateThreshold: Float

    /**
     * Called whenever download progress of an image is updated.
     *
     * @param bytesRead     the number of bytes that have been downloaded
     * @param expectedLength the total size of the download
     */
    fun onProgressChanged(
      bytesRead: Long,
      expectedLength: Long
    )
  }

  companion object {
    /** Reports the download progress of [url] to [callback] until that download completes. */
    fun expect(url: String, callback: ProgressCallback) {
      // Registering the same URL again replaces the earlier callback.
      ProgressDispatcher.LISTENERS[url] = callback
    }
  }
}
