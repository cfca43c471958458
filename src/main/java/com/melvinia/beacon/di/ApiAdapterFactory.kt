package com.melvinia.beacon.di

import com.melvinia.beacon.apiadapter.AttachmentUploader
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition that builds an AttachmentUploader from the BeaconRemoteDataSource resolved in
 * the calling scope; parameters passed at lookup are ignored.
 */
internal class ApiAdapterFactory : (Scope, DefinitionParameters) -> AttachmentUploader {
    
    companion object {
        val instance = ApiAdapterFactory()
    }

    /**
     * Throws if no BeaconRemoteDataSource definition is reachable from the scope.
     */
    override fun invoke(scope: Scope, params: DefinitionParameters): AttachmentUploader {
        return AttachmentUploader(scope.get<BeaconRemoteDataSource>())
    }
}
