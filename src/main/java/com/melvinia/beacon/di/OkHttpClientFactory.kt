/*
 * Builds the SDK's OkHttpClient as a Koin definition. One builder chain sets timeouts and logging
 * from Beacon's log flag, then installs cookie, user-agent, SDK-identifier and device-id
 * interceptors, each built from objects resolved in the same scope. Every dependency it asks for
 * must already be bound in that scope, or resolution throws.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.BeaconOkHttpClientBuilder
import com.melvinia.beacon.internal.core.api.DeviceIdInterceptor
import com.melvinia.beacon.internal.core.api.SDKIdentifierInterceptor
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import com.melvinia.beacon.internal.core.api.cookies.DocsCookieInterceptor
import com.melvinia.beacon.internal.core.util.ApplicationInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object OkHttpClientFactory : (Scope, DefinitionParameters) -> OkHttpClient {
  override fun invoke(
    scope: Scope,
    definitionParameters: DefinitionParameters
  ): OkHttpClient {
    // Beacon.logsEnabled() drives both debug timeouts and logging, so the two switch together;
    // BeaconDatastore is requested twice, once for the user-agent interceptor and once for the
    // device-id interceptor.
    return BeaconOkHttpClientBuilder()
      .withDebugTimeouts(Beacon.logsEnabled())
      .withLogsEnabled(Beacon.logsEnabled())
      .withCookieInterceptor(
        DocsCookieInterceptor(scope.get<CookieDatastore>())
      )
      .withUserAgentInterceptor(
        UserAgentInterceptor(
          scope.get<BeaconDatastore>(),
          scope.get<DeviceInformation>(),
          scope.get<ApplicationInformation>()
        )
      )
      .withSDKIdentifierInterceptor(SDKIdentifierInterceptor())
      .withDeviceIdInterceptor(DeviceIdInterceptor(scope.get<BeaconDatastore>()))
      .build()
  }
}
