package com.melvinia.beacon.internal.store

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

/**
 * The one view model every screen uses; it only forwards to the screen's reducer, which Koin
 * picks by name, so the reducer (and the state it holds) lives as long as the view model.
 */
internal class BeaconViewModel(private val reducer: Store) : ViewModel() {

    /**
     * The screen's view states; the last one is redelivered to a recreated screen.
     */
    val stateLiveData: LiveData<ViewState>
        get() = reducer.stateLiveData

    /**
     * One-shot events, delivered once.
     */
    val state: SingleLiveEvent<ReplyScreenState>
        get() = reducer.state

    /**
     * Hands the action to the reducer together with the current view state, or Empty when
     * nothing has been posted yet.
     */
    fun dispatch(action: StoreAction) {
        // LiveData.value is null until the reducer first sets a state, so Empty is passed then. A
        // postValue not yet applied is not seen here.
        reducer.dispatch(action, stateLiveData.value ?: ViewState.Empty)
    }
}
