/*
 * Koin module for push: each request gets a new NotificationHelper, while one shared
 * ConversationPushSubscriber is kept.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.push.ConversationPushSubscriber
import com.melvinia.beacon.internal.push.NotificationHelper
import com.melvinia.beacon.internal.push.PushTokenRegistrar
import org.koin.dsl.module

internal val PushModule = module {

    factory { NotificationHelper(get()) }

    // Bound only as PushTokenRegistrar, so injecting ConversationPushSubscriber by its own type
    // won't resolve.
    single<PushTokenRegistrar> { ConversationPushSubscriber(get(), get()) }
}
