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
internal val NetworkModule = module {
    // The order of these calls does not matter, because each single is created only when first
    // resolved.
    singleNetworkClient()
    singleBeaconClient()
    singleBeaconUiClient()
    singleAttachmentApi()
}

private fun Module.singleNetworkClient() {
    // The client is built when first resolved; the beacon id is read from the datastore on each
    // request, so no Koin property has to be set before anything injects OkHttpClient.
    single<OkHttpClient>(definition = OkHttpClientFactory)
}

private fun Module.singleBeaconClient() {
    single<BeaconApiService>(definition = ApiServiceFactory)
}

private fun Module.singleBeaconUiClient() {
    // A separate service type from BeaconApiService, so both can be injected side by side.
    single<BeaconUiApiService>(definition = UiApiServiceFactory)
}

private fun Module.singleAttachmentApi() {
    single<AttachmentDatastore>(definition = AttachmentApiFactory)
}
