/*
 * Gives read access to the reply screen's state as a single-fire event.
 */
package com.melvinia.beacon.internal.store;

public interface StateSource {
  SingleLiveEvent<ReplyScreenState> getState();
}
