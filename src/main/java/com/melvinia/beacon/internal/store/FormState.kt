package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.model.BeaconAgent
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.model.PreFilledForm

/**
 * FormLoaded's customFieldValues is a MutableMap, and copy is shallow, so every state copied from
 * it shares and sees writes to the same map. Failure and Error extend ViewState.ErrorState, not
 * FormState, so a when over FormState does not cover them.
 */
internal sealed class FormState : ViewState {
    /**
     * The contact form as loaded, updated by every field, attachment and custom field action.
     * contactForm holds the contact form settings, validation the fields failing validation and
     * customFieldValues the value typed for each custom field id.
     */
    data class FormLoaded(
        val fileTypes: List<String>,
        val customFields: List<BeaconCustomField>,
        val contactForm: BeaconContactForm,
        val preFilledAttachments: Map<String, DownloadState>,
        val attachments: Map<String, DownloadState>,
        val tagsEnabled: Boolean,
        val preFilledForm: PreFilledForm,
        val agents: List<BeaconAgent> = emptyList(),
        val customFieldValues: MutableMap<Int, String> = mutableMapOf(),
        val validation: FormValidation = emptyFormValidation(),
        val isValid: Boolean = false
    ) : FormState() {
        /**
         * Only files still added count; deleted ones stay in the map marked as deleted.
         */
        val attachmentCount: Int
            get() = attachments.count { it.value is DownloadState.AddedAttachment }
    }

    object Success : FormState()

    /**
     * Sending failed; retrying sends the same form again.
     */
    class Failure(exception: Throwable) : ViewState.ErrorState(exception)

    /**
     * Loading the form failed; retrying loads it again.
     */
    class Error(exception: Throwable) : ViewState.ErrorState(exception)

    /**
     * An attachment failed to upload; message is its file name.
     */
    data class ApiError(val message: String) : FormState()

    /**
     * Carries the failing flags so each field can be marked. Its isValid is false whenever any
     * flag is set.
     */
    data class ValidationFailed(val validation: FormValidation) : FormState()
}
