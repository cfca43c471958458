package com.melvinia.beacon.di

import org.koin.core.Koin
import org.koin.core.KoinComponent

interface KoinAccess : KoinComponent {

    // Prefers the Beacon's own Koin application over the global context
    override fun getKoin(): Koin {
        val application = KoinBootstrap.application
        // Falls back to the global Koin context only while start has not yet set the application.
        return application?.koin ?: super.getKoin()
    }
}
