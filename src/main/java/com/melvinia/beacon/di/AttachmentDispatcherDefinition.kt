/*
 * Koin factory function that builds an AttachmentDispatcher from its one dependency, resolved from
 * the scope by type with no qualifier; parameters go unused.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.apiadapter.AttachmentDispatcher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AttachmentDispatcherDefinition : Function2<Scope, DefinitionParameters, AttachmentDispatcher> {
    override operator fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): AttachmentDispatcher = AttachmentDispatcher(scope.get())
}
