package com.melvinia.beacon.di

import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.api.MockBeaconApi
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Binds BeaconRemoteDataSource as a single, so every consumer, including AttachmentApiFactory,
 * shares one MockBeaconApi instance.
 */
internal val MockApiModule: Module.() -> Unit = {
  single<BeaconRemoteDataSource>(definition = MockBeaconApiFactory)
}

/**
 * Declared as the Koin definition function type so it can be passed directly as a definition; the
 * returned MockBeaconApi is registered as BeaconRemoteDataSource.
 */
internal object MockBeaconApiFactory : (Scope, DefinitionParameters) -> MockBeaconApi {
  /**
   * Definition parameters are ignored; the mock needs nothing from the scope.
   */
  override fun invoke(
    scope: Scope,
    definitionParameters: DefinitionParameters
  ): MockBeaconApi {
    // A fresh mock on each call; only the single binding keeps it to one instance.
    return MockBeaconApi()
  }
}
