/*
 * Koin definition that builds a ConfigStatusResolver, with each get() resolving one dependency by
 * its parameter type.
 */
package com.melvinia.beacon.di

import com.melvinia.beacon.internal.domain.config.ConfigStatusResolver
import org.koin.core.definition.Definition

internal val CreateConfigService: Definition<ConfigStatusResolver> = {
    ConfigStatusResolver(
        datastore = get(),
        repository = get(),
        apiClient = get(),
        navHelper = get()
    )
}
