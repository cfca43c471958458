/*
 * Turns contact-form actions into view states for the message screen and keeps the loaded form as
 * the state that most handlers read and replace. dispatch routes each action. Field-change actions
 * recompute one flag in the form's validation and post the updated form. Attachment actions edit
 * the form's attachment map, and a conversation snapshot sends the message. Loading and sending
 * run in coroutines on the UI context that switch to the IO context for the use case call, and
 * failures they don't catch are logged and posted as an error state.
 */
package com.melvinia.beacon.internal.domain.message

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.store.Action
import com.melvinia.beacon.internal.store.AttachmentAction
import com.melvinia.beacon.internal.store.AttachmentState
import com.melvinia.beacon.internal.store.BaseStore
import com.melvinia.beacon.internal.store.CustomFieldAction
import com.melvinia.beacon.internal.store.DownloadState
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.FormValidation
import com.melvinia.beacon.internal.store.ReplyScreenState
import com.melvinia.beacon.internal.store.StoreAction
import com.melvinia.beacon.internal.store.ViewState
import com.melvinia.beacon.internal.store.mapToAttachments
import com.melvinia.beacon.model.PreFilledForm
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class SendMessageReducer(
    private val datastore: BeaconDatastore,
    private val loadMessageFormUseCase: MessageFormLoader,
    private val sendMessageUseCase: SendMessageUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseStore() {

    /**
     * Logs any exception that a coroutine in this reducer's scope does not catch, and posts it to
     * the screen as ViewState.ErrorState through the reducer passed in.
     */
    private class LoggingExceptionHandler(
        key: CoroutineContext.Key<*>,
        private val sendMessageReducer: SendMessageReducer
    ) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {

        override fun handleException(
            context: CoroutineContext,
            exception: Throwable
        ) {
            Timber.e(exception, "BeaconSendMessageReducer CoroutineExceptionHandler Caught $exception")
            sendMessageReducer.postViewState(ViewState.ErrorState(exception))
        }
    }

    private val exceptionHandler: CoroutineExceptionHandler =
        LoggingExceptionHandler(
            CoroutineExceptionHandler.Key,
            this
        )

    /**
     * Every launch in this reducer goes through this scope, so the logging handler applies to each
     * of them.
     */
    private val scope: CoroutineScope = GlobalScope.plus(exceptionHandler)
    /**
     * Assigned only by ensureFormLoaded. Most handlers then replace it with a copy and post that
     * copy, so this field matches the last posted form.
     */
    private lateinit var form: FormState.FormLoaded

    override fun dispatch(
        action: StoreAction,
        previousState: ViewState
    ) {
        // Action.Created and Action.Retry share one branch. Any action not matched here posts
        // ViewState.Loading.
        when (action) {
            is Action.ActivityResultHandled -> postReplyViewState(ReplyScreenState.Idle)
            is Action.AttachmentClicked -> postReplyViewState(ReplyScreenState.OpenFileSelector)
            is AttachmentAction.AttachmentAdded -> handleAttachmentAdded(action)
            is AttachmentAction.DeleteAttachment -> handleAttachmentDeleted(action)
            is Action.Created, is Action.Retry -> ensureFormLoaded()
            is Action.ConversationStateSnapshot -> sendMessage(action)
            is Action.NameChanged -> updateNameValidation(action.name)
            is Action.SubjectChanged -> updateSubjectValidation(action.subject)
            is Action.MessageChanged -> updateBodyValidation(action.message)
            is Action.EmailChanged -> updateEmailValidation(action.email)
            is Action.CustomField -> toggleCustomField(action.field, action.value)
            is Action.SaveDraft -> saveDraft(action)
            is CustomFieldAction -> applyFormState(action.validation)
            else -> postViewState(ViewState.Loading)
        }
    }

    private fun saveDraft(action: Action.SaveDraft) {
        // Once the message has been sent successfully, no draft is written, so a later save does
        // not store the submitted form again.
        if (viewStateLiveData.value != FormState.Success) {
            // Custom field values that are null or blank are dropped, and the rest are keyed by
            // their id. For example, of two values "Red" and "  ", only "Red" is stored.
            datastore.contactFormDraft = PreFilledForm(
                name = action.form.name,
                email = action.form.email,
                subject = action.form.subject,
                message = action.form.message,
                attachments = action.form.uris,
                customFieldValues = action.form.customFieldValues.values
                    .filter { it != null && it.value.isNotBlank() }.associate { it!!.id to it.value }
            )
        }
    }

    private fun sendMessage(action: Action.ConversationStateSnapshot) {
        // Empty is posted before the send starts. The send use case then runs on the IO context
        // with attachments built from the current form's map.
        scope.launch(uiContext) {
            postViewState(ViewState.Empty)
            val result = withContext(ioContext) {
                sendMessageUseCase.sendMessage(
                    snapshot = action,
                    attachments = form.attachments.mapToAttachments()
                )
            }
            // A validation failure is kept in the stored form, which is posted again so the missing
            // fields show; every other result is posted as the new view state.
            when (result) {
                is FormState.ValidationFailed -> {
                    form = form.copy(validation = result.validation, isValid = false)
                    postViewState(form)
                }
                else -> postViewState(result)
            }
        }
    }

    private fun handleAttachmentAdded(action: AttachmentAction.AttachmentAdded) {
        // Attachments are keyed by name with extension, so adding a file whose name matches an
        // existing entry replaces that entry instead of adding a second one.
        postViewState(
            if (hasMaxAttachments()) {
                DownloadState.AttachmentLimitReached
            } else {
                val attachments = form.attachments.toMutableMap()
                attachments[action.attachment.nameWithExtension()] =
                    DownloadState.AddedAttachment(AttachmentState.Added(action.attachment))
                form = form.copy(attachments = attachments)
                form
            }
        )
    }

    private fun handleAttachmentDeleted(action: AttachmentAction.DeleteAttachment) {
        // Deletion keeps the key and marks it DeletedAttachment instead of removing it. This still
        // frees a slot, because hasMaxAttachments counts only AddedAttachment entries.
        val attachments = form.attachments.toMutableMap()
        attachments[action.fileName] = DownloadState.DeletedAttachment(AttachmentState.Deleted(action.fileName))
        form = form.copy(attachments = attachments)
        postViewState(form)
    }

    /**
     * applyFormState and updateFormState differ only in where isValid comes from. Every caller of
     * updateFormState passes validation.isValid, so both set the same flag.
     */
    private fun applyFormState(validation: FormValidation) {
        form = form.copy(validation = validation, isValid = validation.isValid)
        postViewState(form)
    }

    private fun updateFormState(isValid: Boolean, validation: FormValidation) {
        form = form.copy(validation = validation, isValid = isValid)
        postViewState(form)
    }

    private fun isFieldValid(field: BeaconCustomField, value: BeaconCustomFieldValue): Boolean {
        // A field counts as valid when it holds a value other than the empty placeholder with
        // non-empty text, or when it is optional. An optional field left empty is valid, but a
        // required one is not.
        return (value != emptyCustomFieldValue() && value.value.isNotEmpty()) || !field.required
    }

    private fun setCustomFieldValue(
        field: BeaconCustomField,
        value: BeaconCustomFieldValue
    ) {
        // Writes straight into the current form's map without copying the form or posting it.
        // toggleCustomField posts the form afterward.
        form.customFieldValues[field.id] = value.value
    }

    private fun updateEmailValidation(email: String) {
        // When the user is logged in, the email is never marked invalid, whatever its text.
        val isInvalid = !datastore.isLoggedIn && !email.isValidForEmail()
        val validation = form.validation.copy(email = isInvalid)
        updateFormState(validation.isValid, validation)
    }

    private fun updateEmail(email: String) {
        // Stores the email in the datastore only if it is a valid address. Other text is ignored.
        if (email.isValidForEmail()) {
            datastore.email = email
        }
    }

    private fun updateBodyValidation(body: String) {
        // The message body is required in every case, so blank text, including whitespace only,
        // marks it invalid.
        val isInvalid = body.isBlank()
        val validation = form.validation.copy(message = isInvalid)
        updateFormState(validation.isValid, validation)
    }

    private fun toggleCustomField(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        setCustomFieldValue(field, value)
        val isValid = isFieldValid(field, value)
        val currentValidation = form.validation
        // The list of invalid custom fields changes only when a field's state flips. A listed
        // field that became valid is removed, and an unlisted field that became invalid is added.
        // The other two cases give null. For example, a required field already listed is removed
        // once it gets text and is added back if it is cleared.
        val fieldResult = when(isValid) {
            true -> currentValidation.customFields.firstOrNull { it.id == field.id }?.let {
                val customFields = form.validation.customFields.toMutableList()
                customFields.remove(it)
                form.validation.copy(customFields = customFields)
            }
            false -> if (currentValidation.customFields.firstOrNull { it.id == field.id } == null) {
                val customFields = form.validation.customFields.toMutableList()
                customFields.add(field)
                form.validation.copy(customFields = customFields)
            } else {
                null
            }
        }
        // A null result leaves the validation as it was, but the form is still posted again.
        val validation = fieldResult ?: form.validation
        updateFormState(
            validation.isValid,
            validation
        )
    }

    private fun ensureFormLoaded() {
        // The form loads only once; later Created or Retry actions post the cached form.
        // Field, attachment and custom field actions that arrive before loading completes throw
        // because the form is not yet initialized.
        if (::form.isInitialized) {
            postViewState(form)
        } else {
            scope.launch(uiContext) {
                // A loading failure is caught here and posted as FormState.Error, which leaves
                // form unset. A later Retry then starts a new load instead of posting a cached
                // form.
                try {
                    postViewState(ViewState.Empty)
                    form = withContext(ioContext) {
                        loadMessageFormUseCase.loadMessageForm()
                    }
                    postViewState(form)
                } catch (error: Throwable) {
                    postViewState(FormState.Error(error))
                }
            }
        }
    }

    private fun updateNameValidation(name: String) {
        // The name is required only when the contact form shows the name field. A hidden name
        // field never fails.
        val isInvalid = form.contactForm.showName && name.isBlank()
        val validation = form.validation.copy(name = isInvalid)
        updateFormState(validation.isValid, validation)
    }

    private fun updateSubjectValidation(subject: String) {
        // The subject follows the same rule as the name: it is required only when the subject
        // field is shown.
        val isInvalid = form.contactForm.showSubject && subject.isBlank()
        val validation = form.validation.copy(subject = isInvalid)
        updateFormState(validation.isValid, validation)
    }

    private fun hasMaxAttachments(): Boolean {
        val maxAttachments = 3
        // Only AddedAttachment entries are counted, so deleted entries kept in the map do not take
        // up a slot.
        val count = form.attachments.count { it.value is DownloadState.AddedAttachment }
        // The limit is reached at exactly three added files, so adding a fourth posts
        // AttachmentLimitReached and leaves the map unchanged.
        return count == maxAttachments
    }
}
