/*
 * Builds the initial FormLoaded state for the message form. It fetches file types, custom fields
 * and agents from the repository one after another. It picks a pre-filled form: the saved draft
 * first, then the app's pre-filled form, then an empty one. It hides custom fields the app
 * pre-filled unless showPrefilledCustomFields is set, and turns the chosen form's attachments into
 * added-attachment states. Exceptions from the repository are not caught here and reach the
 * caller.
 */
package com.melvinia.beacon.internal.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.apiadapter.AttachmentResolver
import com.melvinia.beacon.conversations.BeaconRepository
import com.melvinia.beacon.internal.extensions.MAX_ATTACHMENT_FILE_SIZE
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.DownloadState
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm

internal class MessageFormLoader(
    private val datastore: BeaconDatastore,
    private val repository: BeaconRepository,
    private val attachmentResolver: AttachmentResolver
) {

    /**
     * A non-empty draft wins even when the app has also set a pre-filled form, so a user returning
     * to the form sees their own edits rather than the app's values.
     */
    private fun resolvePreFilledForm(): PreFilledForm = when {
        datastore.contactFormDraft != emptyPreFilledForm() -> datastore.contactFormDraft
        datastore.preFilledForm != emptyPreFilledForm() -> datastore.preFilledForm
        else -> emptyPreFilledForm()
    }

    private fun applyPrefilledValues(
        fields: List<BeaconCustomField>,
        prefilled: Map<Int, String>
    ): List<BeaconCustomField> {
        // Hides each matching field by mutating the fetched instance and returns the same objects.
        // It never sets hidden to false, so a field already hidden stays hidden.
        return fields.map { field ->
            if (field.isValidPrefilledValue(prefilled)) {
                field.hidden = true
            }
            field
        }
    }

    /**
     * Entries are keyed by nameWithExtension(), so two attachments with the same name keep only the
     * later one.
     */
    private fun buildAttachmentMap(form: PreFilledForm): Map<String, DownloadState> {
        val result = mutableMapOf<String, DownloadState>()

        if (form.attachments.isNotEmpty()) {
            // take(3) runs before the size check, so an oversized file still uses a slot: if the
            // first of four attachments is too large, only the second and third are added and the
            // fourth is never considered.
            val attachments = attachmentResolver.toAttachments(form.attachments)
            // only the first 3 attachments, each smaller than 10 MB
            attachments.take(3).forEach { attachment ->
                if (attachment.document.size() < MAX_ATTACHMENT_FILE_SIZE) {
                    result[attachment.nameWithExtension()] =
                        DownloadState.AddedAttachment(AttachmentState.Added(attachment))
                }
            }
        }

        return result
    }

    /**
     * The custom field values are copied into a new mutable map, so later edits to the form state
     * do not change the resolved pre-filled form.
     */
    suspend fun loadMessageForm(): FormState.FormLoaded {
        val fileTypes = repository.fetchFileTypes()
        val preFilledForm = resolvePreFilledForm()
        // Only the app's pre-filled values hide their fields; values restored from a draft stay
        // visible and editable.
        val customFields = loadCustomFields(datastore.preFilledForm.customFieldValues)
        val agents = repository.fetchAgents()
        val preFilledAttachments = buildAttachmentMap(preFilledForm)

        // Pre-filled or draft attachments start as the form's attachments.
        return FormState.FormLoaded(
            fileTypes = fileTypes,
            customFields = customFields,
            contactForm = datastore.contactFormOptions,
            preFilledAttachments = preFilledAttachments,
            attachments = preFilledAttachments,
            tagsEnabled = false,
            preFilledForm = preFilledForm,
            agents = agents,
            customFieldValues = preFilledForm.customFieldValues.toMutableMap()
        )
    }

    /**
     * When showPrefilledCustomFields is true, the fields are returned untouched and nothing is
     * hidden.
     */
    private suspend fun loadCustomFields(prefilled: Map<Int, String>): List<BeaconCustomField> {
        val fields = repository.fetchCustomFields()
        return if (datastore.showPrefilledCustomFields) {
            fields
        } else {
            applyPrefilledValues(fields, prefilled)
        }
    }
}
