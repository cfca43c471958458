/*
 * Builder extensions that set up the SDK's OkHttpClient: shared timeouts, TLS 1.1 and 1.2 on older
 * devices, and body logging. Each one changes the builder and returns it, so they can be chained
 * in any order. The TLS setup builds an SSL context on the platform's default trust store. It then
 * wraps that context's socket factory so that every new SSL socket also gets the newer versions it
 * supports. Finally it lists connection specs that try those versions first.
 */
package com.melvinia.beacon.internal.core.extensions

import java.net.InetAddress
import java.net.Socket
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

/**
 * Each of connect, read and write gets this limit on its own; it is not a limit on the whole call.
 */
private const val TIMEOUT_SECONDS = 30L

// Debug builds wait longer, so a request is not cut off while logging or stepping through it.
private const val DEBUG_TIMEOUT_SECONDS = 120L

/**
 * These are the JSSE protocol names, "TLSv1.1" and "TLSv1.2", the form that
 * SSLSocket.enabledProtocols expects.
 */
private val newerTlsProtocols = arrayOf(TlsVersion.TLS_1_1.javaName(), TlsVersion.TLS_1_2.javaName())

/**
 * Applies the same timeout to connecting, reading and writing.
 */
internal fun OkHttpClient.Builder.defaultTimeouts(debug: Boolean): OkHttpClient.Builder {
    // For example, with debug true each of the three timeouts becomes 120 seconds.
    val timeout = if (debug) DEBUG_TIMEOUT_SECONDS else TIMEOUT_SECONDS
    return connectTimeout(timeout, TimeUnit.SECONDS)
        .readTimeout(timeout, TimeUnit.SECONDS)
        .writeTimeout(timeout, TimeUnit.SECONDS)
}

/**
 * Turns on TLS 1.1 and 1.2, which devices before Lollipop support but leave disabled, so those
 * devices can reach hosts that refuse TLS 1.0. Plain-text connections stay allowed.
 */
internal fun OkHttpClient.Builder.enableSupportForNewerTLS(): OkHttpClient.Builder {
    try {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init(null as KeyStore?)
        // OkHttp needs the X509TrustManager together with a custom socket factory, so the first
        // one the factory returns is used for both.
        val trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()

        val sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName())
        sslContext.init(null, arrayOf(trustManager), null)
        // The wrapper enables the newer versions on each socket the context creates.
        sslSocketFactory(NewerTlsSocketFactory(sslContext.socketFactory), trustManager)

        // Keeps the MODERN_TLS cipher suites but limits this spec to TLS 1.2 and 1.1.
        val newerTls = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1)
            .build()
        // OkHttp tries these specs in order on a TLS connection, so COMPATIBLE_TLS is the
        // fallback; CLEARTEXT is what lets http URLs connect.
        connectionSpecs(listOf(newerTls, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
    } catch (e: GeneralSecurityException) {
        // The client keeps the platform defaults.
        Timber.e(e, "Could not enable TLS 1.1 and 1.2")
    }
    return this
}

/**
 * Logs every request and response, headers and bodies, through Timber.
 */
internal fun OkHttpClient.Builder.addLoggingInterceptors(): OkHttpClient.Builder {
    // Each log line goes to Timber at debug level under the "Beacon-Http" tag.
    val logging = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message ->
        Timber.tag("Beacon-Http").d(message)
    })
    // BODY also includes the request and response lines and the headers.
    logging.level = HttpLoggingInterceptor.Level.BODY
    return addInterceptor(logging)
}

/**
 * Enables the newer TLS versions on every socket the delegate creates.
 */
private class NewerTlsSocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    /**
     * Cipher suites come from the delegate unchanged; only the protocol list is altered.
     */
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableNewerTls(delegate.createSocket(socket, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
        enableNewerTls(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableNewerTls(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        enableNewerTls(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableNewerTls(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableNewerTls(socket: Socket): Socket {
        // Plain sockets are returned untouched.
        if (socket is SSLSocket) {
            // Only versions the socket supports are added. For example, enabled [TLSv1] with both
            // supported gives [TLSv1, TLSv1.1, TLSv1.2], and distinct() drops a version that was
            // already enabled.
            val supported = newerTlsProtocols.filter { it in socket.supportedProtocols }
            socket.enabledProtocols = (socket.enabledProtocols.toList() + supported).distinct().toTypedArray()
        }
        return socket
    }
}
