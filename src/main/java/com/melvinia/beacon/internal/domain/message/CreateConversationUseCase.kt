/*
 * Sends a conversation draft to the remote API and turns the outcome into a form view state.
 * submitConversation drops empty custom field values, reads the recent timeline events and prefers
 * the stored name over the draft's before it calls createConversation. Only once that call returns
 * an id does it clear the tracker, identify the customer and register the push token for that
 * conversation. Any Throwable from any of these steps, including those after creation, becomes
 * FormState.Failure.
 */
package com.melvinia.beacon.internal.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.messaging.timeline.TimelineStore
import com.melvinia.beacon.internal.api.BeaconRemoteDataSource
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomerStatus
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.push.PushTokenRegistrar
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.ViewState

internal class CreateConversationUseCase(
    private val apiClient: BeaconRemoteDataSource,
    private val pushSubscriptionDelegate: PushTokenRegistrar,
    private val datastore: BeaconDatastore,
    private val tracker: TimelineStore
) {

    /**
     * Keeps the values in the map's key order and drops every value equal to
     * emptyCustomFieldValue().
     */
    private fun Action.ConversationStateSnapshot.collectCustomFieldValues(): List<BeaconCustomFieldValue> {
        val values = mutableListOf<BeaconCustomFieldValue>()

        for (key in draft.customFieldValues.keys) {
            val value = draft.customFieldValues[key]
            if (value != emptyCustomFieldValue()) {
                values.add(value!!)
            }
        }
        return values
    }

    suspend fun submitConversation(
        snapshot: Action.ConversationStateSnapshot
    ): ViewState {
        return try {
            val customFields = snapshot.collectCustomFieldValues()
            // The events are read before creation so they go out with it, and they are cleared
            // only after the call succeeds, so a failed submit leaves them in place.
            val recentEvents = tracker.getRecentEvents()
            // A stored name wins over the draft: with "Ann" stored and "Bob" typed, the
            // conversation is sent as "Ann".
            val name = if (datastore.name.isNotEmpty()) {
                datastore.name
            } else {
                snapshot.draft.name
            }
            val updatedDraft = snapshot.draft.copy(name = name)
            val conversationId = apiClient.createConversation(updatedDraft, customFields, recentEvents)

            tracker.clear()
            identifyCustomer()
            pushSubscriptionDelegate.registerPushToken(conversationId)

            FormState.Success
        } catch (exception: Throwable) {
            FormState.Failure(exception)
        }
    }

    private suspend fun identifyCustomer() {
        val status = apiClient.identifyCustomer(datastore.beaconUser)
        // The flag becomes true only when the API reports NOT_CREATED, and false for any other
        // status.
        datastore.shouldIdentifyCustomer = status == BeaconCustomerStatus.NOT_CREATED
    }

}
