/*
 * Store contract that publishes view state and accepts dispatched actions.
 */
package com.melvinia.beacon.internal.store;

import androidx.lifecycle.LiveData;

public interface Store extends StateSource {
  LiveData<ViewState> getStateLiveData();

  void dispatch(StoreAction action, ViewState viewState);
}
