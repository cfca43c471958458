package com.melvinia.beacon.di

import com.melvinia.beacon.apiadapter.AttachmentDatastore
import com.melvinia.beacon.internal.api.BeaconUiApiService
import com.melvinia.beacon.internal.core.api.BeaconApiService
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Each binding is a Koin single, so the whole Beacon graph shares one HTTP client and one instance
 * of each API service.
 */
internal val CoreModule3 = module {
    singleNetworkClient()
    singleBeaconClient()
    singleBeaconUiClient()
    singleAttachmentApi()
}

private fun Module.singleNetworkClient() {
    // The client reads the "beaconAppId" Koin property when first resolved, so that property must
    // be set before anything injects OkHttpClient.
    single<OkHttpClient> { OkHttpClientFactory(get(), getProperty("beaconAppId")) }
}

private fun Module.singleBeaconClient() {
    single<BeaconApiService> { ApiServiceFactory(get(), get()) }
}

private fun Module.singleBeaconUiClient() {
    single<BeaconUiApiService> { UiApiServiceFactory(get(), get()) }
}

private fun Module.singleAttachmentApi() {
    single<AttachmentDatastore> { AttachmentApiFactory(get(), get()) }
}
