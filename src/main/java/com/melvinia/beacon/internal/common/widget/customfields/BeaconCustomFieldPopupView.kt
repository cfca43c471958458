/*
 * Provides a custom-field input whose value is chosen through a picker that each subclass supplies
 * in showPicker. Inflating the layout in init creates the input layout and edit text, which are
 * looked up lazily on first use. bind stores the field, sends clicks on the container, the input
 * layout and the text box to showPicker, and sets the hint. A value passed to bindValue is stored,
 * shown as the label from getLabelFromValue, and reported to the change listener. bind must run
 * before bindValue or getFieldAndValuePair, because both read the lateinit customField.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal abstract class BeaconCustomFieldPopupView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit) :
    FrameLayout(context, attrs, defStyleAttr),
    BeaconCustomFieldView,
    KoinAccess {

    /**
     * Set only in bind; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var customField: BeaconCustomField

    /**
     * Lazy, so the lookup happens on first use, after init has inflated the layout into this view.
     */
    private val inputLayout: TextInputLayout by lazy {
        findViewById<TextInputLayout>(R.id.custom_field_input_layout)
    }

    private val editText: EditText by lazy {
        findViewById<EditText>(R.id.custom_field_popup_text)
    }

    /**
     * Resolved on first access through the delegate, so strings are fetched only when a hint is
     * first needed.
     */
    private val stringResolver: BeaconStrings by currentScope().inject<BeaconStrings>()

    /**
     * Starts empty so getFieldAndValuePair returns a value even when nothing has been picked.
     */
    private var customFieldValue = emptyCustomFieldValue()

    init {
        // Inflating with this as the root makes the layout's views children of this view, so
        // findViewById can find them.
        View.inflate(context, R.layout.hs_beacon_view_custom_field_popup, this)
    }

    constructor(context: Context, dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit) : this(
        context,
        null,
        0,
        dataValueChangedListener
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) : this(context, attrs, 0, dataValueChangedListener)

    /**
     * Runs whenever any of the three click listeners set in bind fires.
     */
    abstract fun showPicker()

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The generic hint set here is replaced by the field name once bind runs.
        applyStrings()
    }

    //region Apply Strings
    private fun applyStrings() {
        inputLayout.apply {
            hint = stringResolver.selectOptionText()
        }
    }
    //endregion

    //region public
    override fun bind(beaconCustomField: BeaconCustomField) {
        this.customField = beaconCustomField
        // Listeners go on all three views so that a tap on the text box or its frame opens the
        // picker, not only a tap on the outer container.
        this.setOnClickListener { showPicker() }
        this.inputLayout.setOnClickListener { showPicker() }
        this.editText.setOnClickListener { showPicker() }
        bindName(customField)
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        this.customFieldValue = customFieldValue
        bindValueLabel(customFieldValue)
        // The listener fires on every bindValue call, even when the value is unchanged.
        dataValueChangedListener(customField, customFieldValue)
    }

    override fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue> {
        return Pair(customField, customFieldValue)
    }
    //endregion

    /**
     * Given a specific [BeaconCustomFieldValue], returns the expected label text
     */
    open fun getLabelFromValue(beaconCustomFieldValue: BeaconCustomFieldValue): String {
        // By default the raw stored value is shown; subclasses override this to display different
        // text for the same value.
        return beaconCustomFieldValue.value
    }

    //region util
    private fun bindName(field: BeaconCustomField) = with(field) {
        // A required field gets the hint from customFieldRequiredText(name); an optional one shows
        // the bare name.
        inputLayout.hint = if (required) {
            stringResolver.customFieldRequiredText(field.name)
        } else {
            field.name
        }
    }

    private fun bindValueLabel(beaconCustomFieldValue: BeaconCustomFieldValue) {
        val labelText = getLabelFromValue(beaconCustomFieldValue)
        editText.text = SpannableStringBuilder(labelText)
        // The error is cleared only for a non-empty label, so binding an empty value keeps any
        // error already shown.
        if (labelText.isNotEmpty()) {
            resetError()
        }
    }

    private fun resetError() {
        inputLayout.error = null
    }
    //endregion
}
