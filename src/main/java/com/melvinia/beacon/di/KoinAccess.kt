package com.melvinia.beacon.di

import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.scope.Scope

interface KoinAccess : KoinComponent {

    // Prefers the Beacon's own Koin application over the global context
    override fun getKoin(): Koin {
        val application = KoinBootstrap.application
        // Falls back to the global Koin context only while start has not yet set the application.
        return application?.koin ?: super.getKoin()
    }

    // Beacon declares no Koin scopes of its own, so every component resolves from the root scope.
    fun currentScope(): Scope = getKoin().rootScope
}
