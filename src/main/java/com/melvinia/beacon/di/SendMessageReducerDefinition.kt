/*
 * Koin definition that builds a SendMessageReducer, resolving its three constructor arguments by
 * type from the scope and ignoring the definition parameters; the private constructor leaves
 * instance as the single object.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.message.SendMessageReducer
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class SendMessageReducerDefinition private constructor() :
    Function2<Scope, DefinitionParameters, SendMessageReducer> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SendMessageReducer {
        return SendMessageReducer(scope.get(), scope.get(), scope.get())
    }

    companion object {
        val instance: SendMessageReducerDefinition = SendMessageReducerDefinition()
    }
}
