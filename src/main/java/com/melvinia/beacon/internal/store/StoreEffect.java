/*
 * Marker interface for store effects, which declares no members.
 */
package com.melvinia.beacon.internal.store;

public interface StoreEffect {

}
