/*
 * Handles the two config actions for the store. Each action writes the selected screen and the
 * signature to the datastore, then loads the config status on ioContext and posts the result as a
 * view state from uiContext. ShowScreen overwrites any signature an earlier ShowSignature stored,
 * and every other action is ignored without loading.
 */
package com.melvinia.beacon.internal.domain.config

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.internal.store.BaseStore
import com.melvinia.beacon.internal.store.ConfigActions
import com.melvinia.beacon.internal.store.StoreAction
import com.melvinia.beacon.internal.store.ViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class ConfigInteractor(
    private val useCase: ConfigStatusResolver,
    private val datastore: BeaconDatastore,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    private fun setScreen(selector: BeaconScreenSelector) {
        datastore.beaconSelectedScreen = selector
    }

    private fun setSignature(signature: String) {
        datastore.signature = signature
    }

    private fun loadState() {
        // The coroutine starts on uiContext and switches to ioContext only for loadStatus, so
        // postViewState runs back on uiContext.
        GlobalScope.launch(uiContext) {
            val state = withContext(ioContext) { useCase.loadStatus() }
            postViewState(state)
        }
    }

    override fun dispatch(action: StoreAction, previousState: ViewState) {
        // Both datastore fields are written before loadState starts the load.
        when (action) {
            is ConfigActions.ShowScreen -> {
                setScreen(action.screen)
                // Resetting the signature here stops one set by an earlier ShowSignature from
                // carrying over.
                setSignature("")
            }
            is ConfigActions.ShowSignature -> {
                setScreen(action.screen)
                setSignature(action.signature)
            }
            else -> return
        }

        loadState()
    }
}
