package com.melvinia.beacon.di

import com.melvinia.beacon.apiadapter.AttachmentDownloader
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds the downloader from whichever BeaconRemoteDataSource is bound; with MockApiModule
 * loaded, that is the MockBeaconApi single.
 */
internal object AttachmentApiFactory : (Scope, DefinitionParameters) -> AttachmentDownloader {
  override fun invoke(
    scope: Scope,
    definitionParameters: DefinitionParameters
  ): AttachmentDownloader {
    return AttachmentDownloader(scope.get<BeaconRemoteDataSource>())
  }
}
