/*
 * Marker type for actions passed to Store.dispatch, which has no members.
 */
package com.melvinia.beacon.internal.store;

public interface StoreAction {
}
