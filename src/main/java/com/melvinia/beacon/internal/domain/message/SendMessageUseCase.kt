/*
 * Validates a message draft against the contact form settings and, if it passes, sends it through
 * CreateConversationUseCase. A failed validation returns ValidationFailed and changes nothing.
 * Otherwise the steps run in order: write name and email to the datastore, upload the attachments
 * and store their ids on the draft, submit, and clear the saved draft only on Success. The
 * datastore writes happen before the upload, so they stay even when a later step fails. An
 * AttachmentException becomes ApiError carrying the file name, and any other Throwable becomes
 * Failure.
 */
package com.melvinia.beacon.internal.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.apiadapter.AttachmentException
import com.melvinia.beacon.apiadapter.AttachmentUploader
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ConversationDraft
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.FormValidation
import com.melvinia.beacon.internal.store.ViewState

internal class SendMessageUseCase(
    private val datastore: BeaconDatastore,
    private val createConversation: CreateConversationUseCase,
    private val attachmentUploader: AttachmentUploader
) {

    /**
     * A value counts as missing when it is null, equals emptyCustomFieldValue() or holds a blank
     * string, but only required fields are listed: a required field holding "  " is reported,
     * while an optional field holding null is not.
     */
    private fun collectMissingRequiredFields(
        customFields: Map<BeaconCustomField, BeaconCustomFieldValue?>
    ): MutableList<BeaconCustomField> {
        val missingRequiredFields = mutableListOf<BeaconCustomField>()

        for (key in customFields.keys) {
            val value = customFields[key]

            val isMissing = (value == null || value == emptyCustomFieldValue() || value.value.isNullOrBlank())
            if (isMissing && key.required) missingRequiredFields.add(key)
        }
        return missingRequiredFields
    }

    /**
     * Returns the overall validity together with the per-field details, so the caller can either
     * reject the draft or use the flags.
     */
    private fun validateContactForm(
        form: BeaconContactForm,
        draft: ConversationDraft
    ): Pair<Boolean, FormValidation> {
        val missingRequiredFields = collectMissingRequiredFields(draft.customFieldValues)

        // A name is required only when none is stored, the form shows the name field and the
        // draft's name is blank.
        val nameMissing = datastore.name.isEmpty() && form.showName && draft.name.isBlank()
        val subjectMissing = form.showSubject && draft.subject.isBlank()
        val bodyMissing = draft.message.isBlank()
        // Only users who are not logged in must supply an email, and it must pass
        // isValidForEmail().
        val isEmailMissing = datastore.isLoggedIn.not() && !draft.email.isValidForEmail()
        val validation = FormValidation(
            nameMissing,
            subjectMissing,
            bodyMissing,
            isEmailMissing,
            missingRequiredFields
        )

        return Pair(validation.isValid, validation)
    }

    /**
     * Visitors may have both email and name written; other users only ever have their name
     * updated.
     */
    private fun updateVisitorDetails(
        email: String,
        name: String,
        updateEmail: Boolean,
        updateName: Boolean
    ) {
        if (datastore.isVisitor) {
            if (updateEmail) datastore.email = email
            if (updateName) datastore.name = name
        } else {
            if (updateName) datastore.name = name
        }
    }

    suspend fun sendMessage(
        snapshot: Action.ConversationStateSnapshot,
        attachments: List<Attachment>,
    ): ViewState {
        val validation = validateContactForm(
            form = datastore.contactFormOptions,
            draft = snapshot.draft
        )

        if (!validation.first) {
            return FormState.ValidationFailed(validation.second)
        } else {
            return try {
                updateVisitorDetails(
                    email = if (datastore.isLoggedIn) datastore.email else snapshot.draft.email,
                    name = if (datastore.name.isNotEmpty()) {
                        datastore.name
                    } else {
                        snapshot.draft.name
                    },
                    updateEmail = !validation.second.email,
                    updateName = !validation.second.name
                )

                // The ids are set on the snapshot's own draft, so they travel with it into
                // submitConversation. filterNotNull drops null results, so the list can be shorter
                // than attachments.
                snapshot.draft.attachmentIds = uploadAttachments(attachments)

                val result = createConversation.submitConversation(snapshot)
                // submitConversation catches its own errors and returns Failure, so the saved
                // draft is kept whenever submission does not succeed.
                if (result == FormState.Success) {
                    datastore.clearContactFormDraft()
                }
                result
            } catch (exception: Throwable) {
                // Reports only the failing attachment's name, so the user can tell which file was
                // rejected.
                when (exception) {
                    is AttachmentException -> FormState.ApiError(exception.attachment.nameWithExtension())
                    else -> FormState.Failure(exception)
                }
            }
        }

    }

    private suspend fun uploadAttachments(attachments: List<Attachment>): List<String> {
        return attachmentUploader.uploadAttachments(attachments).filterNotNull()
    }

}
