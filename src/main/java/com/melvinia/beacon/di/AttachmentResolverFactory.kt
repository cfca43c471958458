/*
 * Builds an AttachmentResolver from the Android context registered with Koin, ignoring lookup
 * parameters. Resolution fails if Koin was started without an Android context.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.apiadapter.AttachmentResolver
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class AttachmentResolverFactory : (Scope, DefinitionParameters) -> AttachmentResolver {
    
    companion object {
        val instance = AttachmentResolverFactory()
    }

    override fun invoke(scope: Scope, params: DefinitionParameters): AttachmentResolver {
        return AttachmentResolver(scope.androidContext())
    }
}
