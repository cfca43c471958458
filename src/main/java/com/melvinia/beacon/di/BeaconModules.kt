/*
 * Builds the Koin modules that wire the SDK's dependency graph: a shared Moshi instance, strings,
 * colours, device and application info, the repository and the remote data source, plus storage,
 * network, push, reducer and navigation bindings. Modules declared with override = true may
 * redefine a type already bound, and the definition loaded last wins. Every module here that calls
 * androidContext() needs Koin started with an Android context.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.api.BeaconRemoteDataSourceImpl
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.common.CustomTabsLauncher
import com.melvinia.beacon.internal.common.DefaultBeaconColours
import com.melvinia.beacon.internal.core.util.AndroidDeviceInformation
import com.melvinia.beacon.internal.core.util.ApplicationInformation
import com.melvinia.beacon.internal.core.util.BeaconSDKApplicationInformation
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.conversations.BeaconDataRepository
import com.melvinia.beacon.internal.domain.navigation.NavHelper
import com.melvinia.beacon.internal.domain.navigation.SendMessageLauncher
import com.melvinia.beacon.messaging.timeline.TimelineStore
import com.squareup.moshi.Moshi
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * createdAtStart = true makes each single in this module be built eagerly when Koin starts, so a
 * missing dependency fails at startup rather than on first use.
 */
val coreModule = module(createdAtStart = true) {
  single {
    Moshi.Builder()
        .build()
  }
  single { BeaconStrings(androidContext(), get()) }
  single<BeaconColours> { DefaultBeaconColours(androidContext(), get()) }
  single<DeviceInformation> { AndroidDeviceInformation() }
  single<ApplicationInformation> { BeaconSDKApplicationInformation() }
  // Each get() is resolved by the parameter type of the BeaconDataRepository constructor.
  single<BeaconRepository> { BeaconDataRepository(get(), get(), get(), get()) }

  // TimelineStore
  single { TimelineStore }
  // factory returns a new launcher for each injection, unlike the singles above.
  factory { CustomTabsLauncher(androidContext(), get()) }
}

val storageModule = module {
  StorageModule.declare(this)
}

val apiModule = module(override = true) {
  single<BeaconRemoteDataSource> {
    BeaconRemoteDataSourceImpl(get(), get(), get(), get())
  }
}

val mockApiModule = module(override = true, moduleDeclaration = MockApiModule)

val networkModule = NetworkModule

val beaconModule = module {
  BeaconModule.instance(this)
}

val pushModule = PushModule

val reducerModule = module(moduleDeclaration = ReducerModule)

val extrasModule = module(override = true) {
  single<NavHelper> { SendMessageLauncher() }
}
