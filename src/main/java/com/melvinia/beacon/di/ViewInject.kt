package com.melvinia.beacon.di

/**
 * Lazily resolves a dependency from the Beacon's Koin for classes, such as Views, that implement
 * [KoinAccess]; the lookup happens on first access, after Koin has been started.
 */
inline fun <reified T : Any> KoinAccess.inject(): Lazy<T> = lazy { getKoin().get<T>() }
