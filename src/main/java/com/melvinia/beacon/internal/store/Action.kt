package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField

/**
 * The send-message screen's actions.
 */
internal sealed class Action : StoreAction {
    /**
     * The screen was created: load the form.
     */
    object Created : Action()

    /**
     * Load the form again after it failed to load.
     */
    object Retry : Action()

    /**
     * Send the form as typed.
     */
    data class ConversationStateSnapshot(val draft: ConversationDraft) : Action()

    data class NameChanged(val name: String) : Action()
    data class EmailChanged(val email: String) : Action()
    data class MessageChanged(val message: String) : Action()
    data class SubjectChanged(val subject: String) : Action()
    /**
     * The field is the key into the draft's customFieldValues. Two fields equal in every API value
     * but hidden are the same key.
     */
    data class CustomField(val field: BeaconCustomField, val value: BeaconCustomFieldValue) : Action()

    /**
     * The add-attachment button was pressed: the screen is told to open the file picker.
     */
    object AttachmentClicked : Action()

    /**
     * The file picker returned, whatever it returned.
     */
    object ActivityResultHandled : Action()

    data class SaveDraft(val form: ConversationDraft) : Action()
}
