/*
 * Shows a contact form of name, subject, message and email inputs, plus custom fields and
 * attachments, and redraws it from each FormState.FormLoaded passed to render. Each render pass
 * compares the contact-form options, pre-filled values, validation and attachments with the copies
 * it kept last time, and redraws only the parts that changed. Text watchers on the four inputs run
 * the caller's change callbacks and then clear a field's error once it has text. Callers read the
 * results back through areFieldsValid, formFieldValues and totalAttachments. The child views are
 * looked up lazily, so nothing may touch them before onFinishInflate has inflated the layout.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.di.inject
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.common.widget.customfields.BeaconFormCustomFieldsView
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.core.model.invalidBeaconContactForm
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.store.Attachment
import com.melvinia.beacon.internal.store.ConversationDraft
import com.melvinia.beacon.internal.store.DownloadState
import com.melvinia.beacon.internal.store.FormState
import com.melvinia.beacon.internal.store.FormValidation
import com.melvinia.beacon.internal.store.emptyFormValidation
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.emptyPreFilledForm
import com.melvinia.beacon.ui.R

internal class BeaconFormView : LinearLayout, KoinAccess {

    /**
     * Each child is found on first access and then cached, and it exists only after
     * onFinishInflate has inflated the layout into this view.
     */
    private val name: EditText by lazy {
        findViewById<EditText>(R.id.message_name)
    }

    private val subject: EditText by lazy {
        findViewById<EditText>(R.id.message_subject)
    }

    private val message: EditText by lazy {
        findViewById<EditText>(R.id.message_message)
    }

    private val email: EditText by lazy {
        findViewById<EditText>(R.id.message_email)
    }

    private val nameInputLayout: TextInputLayout by lazy {
        findViewById<TextInputLayout>(R.id.message_name_input_layout)
    }

    private val subjectInputLayout: TextInputLayout by lazy {
        findViewById<TextInputLayout>(R.id.message_subject_input_layout)
    }

    private val messageInputLayout: TextInputLayout by lazy {
        findViewById<TextInputLayout>(R.id.message_message_input_layout)
    }

    private val emailInputLayout: TextInputLayout by lazy {
        findViewById<TextInputLayout>(R.id.message_email_input_layout)
    }

    private val customFields: BeaconFormCustomFieldsView by lazy {
        findViewById<BeaconFormCustomFieldsView>(R.id.message_custom_fields)
    }

    private val attachments: BeaconAttachmentsView by lazy {
        findViewById<BeaconAttachmentsView>(R.id.message_attachments)
    }

    private val stringResolver: BeaconStrings by inject()

    /**
     * These hold the last values render received, and each render step skips its work when the new
     * value is equal. Because they start at these defaults, a first state equal to a default is
     * treated as unchanged; for example, an empty validation sets no errors on the first render.
     */
    private var currentFormOptions = invalidBeaconContactForm()
    private var currentMissingFields = emptyFormValidation()
    private var currentAttachments = emptyMap<String, DownloadState>()
    private var currentPreFilledForm = emptyPreFilledForm()

    constructor(context: Context) : super(context)

    constructor(
            context: Context,
            attrs: AttributeSet
    ) : super(
            context,
            attrs
    )

    constructor(
            context: Context,
            attrs: AttributeSet,
            defStyleAttr: Int
    ) : super(
            context,
            attrs,
            defStyleAttr
    )

    /**
     * Hints go on the TextInputLayouts rather than the EditTexts. The email layout uses the label
     * text as its hint.
     */
    private fun applyStrings() {
        nameInputLayout.hint = stringResolver.nameHint()
        subjectInputLayout.hint = stringResolver.subjectHint()
        messageInputLayout.hint = stringResolver.messageHint()
        emailInputLayout.hint = stringResolver.emailLabelText()
    }

    /**
     * This runs only for a field flagged missing. Empty text gets the shared required message, and
     * non-empty text that fails isValidForEmail gets the invalid-email text. Text that passes
     * keeps whatever error it already had, because this method never clears errors.
     */
    private fun checkEmailFieldMissing(isEmailMissing: Boolean, errorMessage: String?) {
        if (isEmailMissing) {
            if (email.text.isEmpty()) {
                emailInputLayout.error = errorMessage
            } else if (!email.text.toString().isValidForEmail()) {
                emailInputLayout.error = stringResolver.emailInvalidText()
            }
        }
    }

    /**
     * A message made only of spaces counts as blank here, so it gets the required error. Errors
     * are cleared only by resetError in the text watchers.
     */
    private fun checkMessageFieldMissing(
        isMessageMissing: Boolean,
        errorMessage: String?
    ) {
        if (isMessageMissing) {
            if (message.text.isBlank()) {
                messageInputLayout.error = errorMessage
            }
        }
    }

    private fun checkNameFieldMissing(isNameMissing: Boolean, errorMessage: String?) {
        if (isNameMissing) {
            if (name.text.isBlank()) {
                nameInputLayout.error = errorMessage
            }
        }
    }

    private fun checkSubjectFieldMissing(
        isSubjectMissing: Boolean,
        errorMessage: String?
    ) {
        if (isSubjectMissing) {
            if (subject.text.isBlank()) {
                subjectInputLayout.error = errorMessage
            }
        }
    }

    // Once the message exceeds its visible lines, keep the parent from stealing the scroll gesture
    private fun disableParentTouchWhenLinesHitsMax() {
        // The line limit comes from an integer resource, and the gesture is kept from the parent
        // only while the text has more lines than that.
        val linesBeforeScroll = resources
                .getInteger(R.integer.hs_beacon_message_number_of_lines)

        message.setOnTouchListener { v, event ->
            if (message.lineCount > linesBeforeScroll) {
                v.parent.requestDisallowInterceptTouchEvent(true)
            }
            // The check ANDs ACTION_UP against both action and actionMasked, so any event whose
            // action shares a bit with ACTION_UP (ACTION_UP itself, ACTION_CANCEL, also
            // ACTION_POINTER_DOWN) hands interception back to the parent.
            if (event.action and MotionEvent.ACTION_UP != 0 &&
                event.actionMasked and MotionEvent.ACTION_UP != 0
            ) {
                v.parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false leaves the event unconsumed, so the EditText still handles cursor
            // placement and its own scrolling.
            false
        }
    }

    /**
     * The caller's callback runs before the error is cleared. Deleting all text keeps an existing
     * error, and it does not add a new one.
     */
    private fun handleTextChanged(
        text: Editable,
        textInputLayout: TextInputLayout,
        validationEvent: () -> Unit
    ) {
        validationEvent()
        resetError(textInputLayout, text)
    }

    /**
     * A logged-in user always passes, whatever the email field holds.
     */
    private fun isEmailValid() = if (Beacon.isLoggedIn()) true else email.text.toString().isValidForEmail()

    /**
     * This uses isNotEmpty, so a message of only spaces passes here even though
     * checkMessageFieldMissing treats it as blank.
     */
    private fun isMessageValid() = message.text.isNotEmpty()

    /**
     * When the form hides the name, it never blocks validity. The same holds for the subject
     * below.
     */
    private fun isNameValid(): Boolean {
        return if (currentFormOptions.showName)
            name.text.isNotEmpty()
        else
            true
    }

    private fun isSubjectValid(): Boolean {
        return if (currentFormOptions.showSubject)
            subject.text.isNotEmpty()
        else
            true
    }

    /**
     * The whole map is compared, so a change to one entry re-renders every entry. With two
     * downloads where only one is new, attachments.render is called twice. Added and deleted
     * entries both forward their attachmentState the same way.
     */
    private fun renderAttachments(
        state: FormState.FormLoaded,
        itemClick: (Attachment) -> Unit,
        deleteClick: (String) -> Unit
    ) {
        if (currentAttachments != state.attachments) {
            state
                    .attachments
                    .let { downloads ->
                        currentAttachments = downloads

                        downloads.values.forEach { download ->
                            when (download) {
                                is DownloadState.AddedAttachment -> {
                                    attachments.render(download.attachmentState, itemClick, deleteClick)
                                }
                                is DownloadState.DeletedAttachment -> {
                                    attachments.render(download.attachmentState, itemClick, deleteClick)
                                }
                            }
                        }
                    }
        }
    }

    /**
     * The text watchers are attached only inside the changed-options branch. Callbacks passed on
     * later renders with equal options are therefore not wired in, and the ones from the render
     * that first saw these options stay in use.
     */
    private fun renderFormOptions(
        formOptions: BeaconContactForm,
        showEmail: Boolean,
        isVisitor: Boolean,
        nameDataChanged: () -> Unit,
        subjectDataChanged: () -> Unit,
        messageDataChanged: () -> Unit,
        emailDataChanged: () -> Unit
    ) {
        if (currentFormOptions != formOptions) {
            currentFormOptions = formOptions

            // This runs before renderPreFill within the same render, so the email layout is
            // already hidden when the prefill reads its visibility.
            setupEmailEditText(showEmail, isVisitor)

            if (formOptions.showName) {
                setupNameTextFieldWhenItHasToBeShowedUp(isVisitor)
            } else {
                nameInputLayout.hide()
            }

            if (formOptions.showSubject) {
                subjectInputLayout.show()
            } else {
                subjectInputLayout.hide()
            }

            name.afterTextChanged { handleTextChanged(it, nameInputLayout, nameDataChanged) }
            subject.afterTextChanged { handleTextChanged(it, subjectInputLayout, subjectDataChanged) }
            message.afterTextChanged { handleTextChanged(it, messageInputLayout, messageDataChanged) }
            email.afterTextChanged { handleTextChanged(it, emailInputLayout, emailDataChanged) }
        }
    }

    /**
     * Only non-empty prefill values overwrite a field, so an empty prefill value leaves what is
     * already typed in place.
     */
    private fun renderPreFill(prefill: PreFilledForm) {
        if (prefill.name.isNotEmpty()) {
            name.setText(prefill.name)
        }
        if (prefill.subject.isNotEmpty()) {
            subject.setText(prefill.subject)
        }
        // The email is filled only where the form asks for it (a visitor's).
        if (prefill.email.isNotEmpty() && emailInputLayout.visibility == View.VISIBLE) {
            email.setText(prefill.email)
        }
        if (prefill.message.isNotEmpty()) {
            message.setText(prefill.message)
        }
    }

    /**
     * Errors are only ever cleared here, never set.
     */
    private fun resetError(inputLayout: TextInputLayout, text: Editable) {
        if (text.isNotEmpty()) inputLayout.error = null
    }

    private fun setupEmailEditText(
            showEmail: Boolean,
            isVisitor: Boolean
    ) {
        if (!showEmail) {
            emailInputLayout.hide()
        } else {
            // Only a visitor who is logged in gets the stored email. In every other case the shown
            // email field is left as it is.
            if (isVisitor && Beacon.isLoggedIn()) {
                email.setText(Beacon.datastore().email)
            }
        }
    }

    /**
     * A visitor always sees the name, and it is overwritten with the stored name each time the
     * options change. For anyone else, the name input shows only when no name is stored. Show and
     * hide here act on the EditText, while renderFormOptions hides the whole layout.
     */
    private fun setupNameTextFieldWhenItHasToBeShowedUp(isVisitor: Boolean) {
        if (isVisitor) {
            name.show()
            name.setText(Beacon.datastore().name)
        } else {
            if (Beacon.datastore().name.isEmpty()) {
                name.show()
            } else {
                name.hide()
            }
        }
    }

    /**
     * The && stops at the first false, so custom fields are checked only when the built-in fields
     * pass.
     */
    fun areFieldsValid(): Boolean {
        return isNameValid() && isSubjectValid() && isMessageValid() && isEmailValid() && customFields.areCustomFieldsValid()
    }

    /**
     * The raw text of every input is taken, including hidden ones. The attachments contribute only
     * their original URIs.
     */
    fun formFieldValues(): ConversationDraft {
        return ConversationDraft(
                name = name.text.toString(),
                subject = subject.text.toString(),
                message = message.text.toString(),
                email = email.text.toString(),
                customFieldValues = customFields.values(),
                uris = attachments.getAttachments().map { it.originalUri }
        )
    }

    /**
     * The layout must be inflated into this view before the touch listener and the strings are
     * applied, because both read the lazily found children.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        inflate(context, R.layout.hs_beacon_view_form, this)
        disableParentTouchWhenLinesHitsMax()
        applyStrings()
    }

    /**
     * Options are rendered first so that visibility is set before the prefill checks it. The
     * prefill comes before the missing-field check so that pre-filled text counts as present when
     * errors are decided.
     */
    fun render(
            state: FormState.FormLoaded,
            itemClick: (Attachment) -> Unit,
            deleteClick: (String) -> Unit,
            nameDataChanged: () -> Unit,
            subjectDataChanged: () -> Unit,
            messageDataChanged: () -> Unit,
            emailDataChanged: () -> Unit,
            customFieldsDataChanged: (BeaconCustomField, BeaconCustomFieldValue) -> Unit,
            isVisitor: Boolean,
            showEmail: Boolean
    ) {
        renderFormOptions(state.contactForm, showEmail, isVisitor, nameDataChanged, subjectDataChanged, messageDataChanged, emailDataChanged)

        if (currentPreFilledForm != state.preFilledForm) {
            renderPreFill(state.preFilledForm)
            currentPreFilledForm = state.preFilledForm
        }

        customFields.render(state, customFieldsDataChanged)
        renderMissingFields(state.validation)
        renderAttachments(state, itemClick, deleteClick)
    }

    /**
     * Errors are set only when the validation object differs from the last one. Passing the same
     * validation again does not re-show an error that typing has already cleared.
     */
    fun renderMissingFields(missingFields: FormValidation) {
        if (currentMissingFields != missingFields) {
            this.currentMissingFields = missingFields
            val errorMessage = stringResolver.fieldRequiredText()
            checkNameFieldMissing(missingFields.name, errorMessage)
            checkSubjectFieldMissing(missingFields.subject, errorMessage)
            checkMessageFieldMissing(missingFields.message, errorMessage)
            checkEmailFieldMissing(missingFields.email, errorMessage)
        }
    }

    /**
     * The count comes straight from the attachments view, so it matches the URIs that
     * formFieldValues collects.
     */
    fun totalAttachments(): Int {
        return attachments.totalAttachments()
    }
}
