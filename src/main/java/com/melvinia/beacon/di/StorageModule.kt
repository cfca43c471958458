/*
 * Adds storage-related singletons to a caller's Koin module: the datastore, cookie store, cookie
 * response handler and drafts provider.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.common.cookies.CookieDatastoreImpl
import com.melvinia.beacon.internal.common.cookies.CookieResponseHandler
import com.melvinia.beacon.internal.core.api.cookies.CookieDatastore
import com.melvinia.beacon.internal.core.data.BeaconDraftsProvider
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module

internal object StorageModule {

    // Registers the datastore, cookie handling and drafts singletons.
    fun declare(module: Module) {
        with(module) {
            // Each single is created once, on first request, and Beacon.datastore() is called only
            // then.
            single<BeaconDatastore> { Beacon.datastore() }
            // androidContext() throws unless Koin was started with an Android context.
            single<CookieDatastore> { CookieDatastoreImpl(androidContext()) }
            // get() resolves the CookieDatastore above at creation time, so declaration order here
            // does not matter.
            single { CookieResponseHandler(get()) }
            single { BeaconDraftsProvider(androidContext()) }
        }
    }
}
