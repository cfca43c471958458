/*
 * Koin definition that builds the core Beacon API service on whatever OkHttpClient the scope
 * binds.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.core.api.BeaconApiService
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ApiServiceFactory : (Scope, DefinitionParameters) -> BeaconApiService {
  override fun invoke(
    scope: Scope,
    definitionParameters: DefinitionParameters
  ): BeaconApiService {
    // Throws at resolution if the scope has no OkHttpClient definition.
    return BeaconApiService.Factory.create(scope.get<OkHttpClient>())
  }
}
