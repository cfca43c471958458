package com.melvinia.beacon.di

import org.koin.core.definition.Definition

/**
 * A Koin definition: built with the resolving Scope as receiver, so its body resolves its
 * dependencies with get().
 */
internal typealias BeaconFactory<T> = Definition<T>
