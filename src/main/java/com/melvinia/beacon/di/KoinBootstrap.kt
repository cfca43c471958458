package com.melvinia.beacon.di

import android.content.Context
import com.melvinia.beacon.BuildConfig
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import timber.log.Timber

interface KoinBootstrap {

    open class ChatModuleList {
        open fun getModules(): Iterable<Module> {
            return listOf(
                getCoreModule(),
                getNetworkModule(),
                getStorageModule(),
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

        fun getCoreModule(): Module = coreModule

        fun getStorageModule(): Module = storageModule

        fun getNetworkModule(): Module = networkModule

        fun getBeaconModule(): Module = beaconModule

        fun getPushModule(): Module = pushModule

        fun getReducerModule(): Module = reducerModule

        fun getMockModule(): Module = mockApiModule

        fun getApiModule(): Module = apiModule

        fun getExtrasModule(): Module = extrasModule
    }

    companion object {

        var application: KoinApplication? = null
            private set

        private val lock = Any()

        // The application context the running Koin application was started with.
        private var startedWith: Context? = null

        /**
         * Called by every entry point (activities, the push service, the reply receiver), from
         * Kotlin and Java alike; Koin always gets the application context, never the caller.
         */
        @JvmStatic
        fun start(context: Context) {
            val appContext = context.applicationContext ?: context
            // The lock plus null check makes start idempotent, so repeated or concurrent calls
            // create the Koin application only once per application.
            synchronized(lock) {
                if (application != null && startedWith !== appContext) {
                    // A new Application (a recreated process under test) must not keep singletons
                    // bound to the previous one's context.
                    stopKoin()
                    application = null
                }
                if (application == null) {
                    val chatModules = loadAvailableChatModules(appContext)
                    application = try {
                        startKoin {
                            androidContext(appContext)
                            androidLogger()
                            modules(chatModules.toList())
                        }
                    } catch (e: Exception) {
                        // startKoin registers the global context before it builds the eager
                        // singles; release it so a later start can try again.
                        stopKoin()
                        throw e
                    }
                    startedWith = appContext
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
