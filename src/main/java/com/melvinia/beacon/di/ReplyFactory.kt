/*
 * Koin factory definition that assembles a ReplyRepository from four dependencies resolved in the
 * calling scope, ignoring lookup parameters. BeaconModule registers its shared instance.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.apiadapter.AttachmentUploader
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import com.melvinia.beacon.internal.domain.conversation.reply.ReplyRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class ReplyFactory : (Scope, DefinitionParameters) -> ReplyRepository {
    
    companion object {
        val instance = ReplyFactory()
    }

    override fun invoke(scope: Scope, params: DefinitionParameters): ReplyRepository {
        // The AttachmentUploader comes from the definition built by ApiAdapterFactory. The other
        // three must be defined in some loaded module, or this call throws.
        return ReplyRepository(
            scope.get<BeaconRemoteDataSource>(),
            scope.get<AttachmentUploader>(),
            scope.get<BeaconDatastore>(),
            scope.get<BeaconDraftsProvider>()
        )
    }
}
