/*
 * Koin definition that creates the UI API service on the scope's OkHttpClient, the same client
 * binding that ApiServiceFactory requests.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.api.BeaconUiApiService
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UiApiServiceFactory : (Scope, DefinitionParameters) -> BeaconUiApiService {
  override fun invoke(
    scope: Scope,
    definitionParameters: DefinitionParameters
  ): BeaconUiApiService {
    return BeaconUiApiService.create(scope.get<OkHttpClient>())
  }
}
