package com.melvinia.beacon.internal.core.api

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.util.ApplicationInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the User-Agent of every request to the SDK version, the device and the host app's id, for
 * example "Beacon-Android/1.0.6 (Google Pixel 7; Android 14; App <appId>)", replacing the OkHttp
 * default.
 */
class UserAgentInterceptor(
    private val datastore: BeaconDatastore,
    private val deviceInformation: DeviceInformation,
    private val applicationInformation: ApplicationInformation
) : Interceptor {

    private val headerKey = "User-Agent"

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any User-Agent already set, where addHeader would add a second one.
        val request = chain.request()
            .newBuilder()
            .header(headerKey, userAgent())
            .build()

        return chain.proceed(request)
    }

    private fun userAgent(): String {
        // Read on every request, so a changed app id appears on the next call.
        val appId = datastore.appId
        // With no app id the suffix is dropped entirely, giving "(<device>; Android 14)".
        val app = if (appId.isEmpty()) "" else "; App $appId"
        val userAgent = "Beacon-Android/${applicationInformation.versionName()} " +
                "(${deviceInformation.deviceName()}; Android ${deviceInformation.osVersion()}$app)"
        // OkHttp refuses header values outside printable ASCII, which device names may contain.
        return userAgent.map { if (it in ' '..'~') it else '?' }.joinToString("")
    }
}
