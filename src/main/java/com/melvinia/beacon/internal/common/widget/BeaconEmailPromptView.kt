/*
 * Inflates the prompt's layout into itself and routes both the continue button and the keyboard's
 * Done action into one submit path. Text and colours are filled in only once the view is attached.
 * The lazy view lookups rely on the inflate call in init running before they are first read.
 * Submissions go to whatever listener setListener last gave, which is a no-op until then.
 */
package com.melvinia.beacon.internal.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.di.inject
import com.melvinia.beacon.internal.common.BeaconColours
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.applyBeaconColor
import com.melvinia.beacon.internal.extensions.applyBeaconTextColour
import com.melvinia.beacon.internal.extensions.hideKeyboard
import com.melvinia.beacon.internal.extensions.isValidForEmail
import com.melvinia.beacon.internal.store.BeaconEmailAction
import com.melvinia.beacon.ui.R

/**
 * Asks a visitor without an email for the address their previous messages are kept under. The
 * typed address is checked here: a missing or malformed one is shown as an error on the field, and
 * only a valid one is sent on as [BeaconEmailAction.SubmitEmail].
 */
internal class BeaconEmailPromptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAccess {

    /**
     * Resolved from Koin on first read, which happens in onAttachedToWindow or when an error is
     * rendered, never during construction.
     */
    private val stringResolver: BeaconStrings by inject()

    private val colours: BeaconColours by inject()

    /**
     * Looked up on first read; reading any of these views before the inflate in init would find
     * nothing and fail.
     */
    private val description: TextView by lazy { findViewById<TextView>(R.id.beacon_email_prompt_description) }

    private val emailInputLayout: TextInputLayout by lazy {
        findViewById<TextInputLayout>(R.id.beacon_email_prompt_input_layout)
    }

    private val emailInput: EditText by lazy { findViewById<EditText>(R.id.beacon_email_prompt_input) }

    private val continueButton: Button by lazy { findViewById<Button>(R.id.beacon_email_prompt_continue) }

    /**
     * No-op by default, so a valid address submitted before setListener is called is dropped
     * rather than failing.
     */
    private var listener: (BeaconEmailAction) -> Unit = {}

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = resources.getDimensionPixelSize(R.dimen.hs_beacon_material_spacing_huge)
        setPadding(padding, padding, padding, padding)
        inflate(context, R.layout.hs_beacon_view_email_prompt, this)

        continueButton.setOnClickListener { submit() }
        // Returning true consumes Done so the keyboard's default handling is skipped; other
        // actions return false and keep it.
        emailInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
        // An error goes away as soon as the address is edited.
        emailInput.afterTextChanged { emailInputLayout.error = null }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Strings and colours come from the Beacon's Koin, which is started once the view is
        // attached to its screen.
        description.text = stringResolver.confirmEmailText()
        emailInputLayout.hint = stringResolver.emailLabelText()
        continueButton.text = stringResolver.continueToText()
        continueButton.applyBeaconColor(colours)
        continueButton.applyBeaconTextColour(colours)
    }

    fun setListener(listener: (BeaconEmailAction) -> Unit) {
        this.listener = listener
    }

    /**
     * The screen can call these too; both error renderers move focus back to the field so the user
     * can correct it.
     */
    fun renderMissingEmail() {
        emailInputLayout.error = stringResolver.fieldRequiredText()
        emailInput.requestFocus()
    }

    fun renderInvalidEmail() {
        emailInputLayout.error = stringResolver.emailInvalidText()
        emailInput.requestFocus()
    }

    private fun submit() {
        val email = emailInput.text.toString().trim()
        when {
            email.isEmpty() -> renderMissingEmail()
            !email.isValidForEmail() -> renderInvalidEmail()
            else -> {
                // A valid address clears any earlier error and closes the keyboard before the
                // listener receives it.
                emailInputLayout.error = null
                hideKeyboard()
                listener(BeaconEmailAction.SubmitEmail(email))
            }
        }
    }
}
