package com.melvinia.beacon.di

import android.content.Context
import com.melvinia.beacon.BuildConfig
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import timber.log.Timber

interface KoinBootstrap {

    open class ChatModuleList {
        open fun getModules(): Iterable<Module> {
            return listOf(
                getCoreModule(),
                getCoreModule3(),
                getCoreModule2(),
                getBeaconModule(),
                getPushModule(),
                getReducerModule(),
                pickModule(),
                getExtrasModule()
            )
        }

        private fun pickModule(): Module {
            // Only the "mock" build type gets the mock module; every other build type uses the API
            // module.
            return if (BuildConfig.BUILD_TYPE == "mock") getMockModule() else getApiModule()
        }
    }

    companion object {

        var application: KoinApplication? = null
            private set

        private val lock = Any()

        fun start(context: Context) {
            // The lock plus null check makes start idempotent, so repeated or concurrent calls
            // create the Koin application only once.
            synchronized(lock) {
                if (application == null) {
                    val chatModules = loadAvailableChatModules(context)
                    application = startKoin {
                        androidContext(context)
                        androidLogger()
                        modules(chatModules)
                    }
                }
            }
        }

        // Uses the chat modules when they are on the classpath, otherwise the default set
        private fun loadAvailableChatModules(
            context: Context
        ): Iterable<Module> {
            return try {
                val uiModuleClass = context.classLoader.loadClass("com.melvinia.beacon.internal.inject.ChatModules")
                // The loaded class must subclass ChatModuleList with a no-arg constructor; any
                // failure here, including a failed cast, falls to the catch.
                val uiModules = uiModuleClass.newInstance() as ChatModuleList
                uiModules.getModules()
            } catch (e: Exception) {
                Timber.w("Beacon Chat not loaded as the Module is not present. ${e.message}")
                // Falls back to the default module list, whose module choice is mock or API by
                // build type.
                ChatModuleList().getModules()
            }
        }
    }
}
