/*
 * Koin definition that builds a MessageFormLoader, resolving its three arguments anew each time it
 * runs.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.message.MessageFormLoader
import org.koin.core.definition.Definition

internal val CreateMessageComposer: Definition<MessageFormLoader> = {
    MessageFormLoader(
        datastore = get(),
        repository = get(),
        attachmentResolver = get()
    )
}
