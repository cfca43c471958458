/*
 * Provides a free-text custom-field input whose keyboard and layout follow the field type. bind
 * stores the field, sets the hint, configures the edit text for singleline, number or multiline
 * input, and then registers an after-text-changed callback. On each edit, that callback builds a
 * new value from the field id and the text, clears any error once text is present, and notifies
 * the listener. bindValue writes a stored value back into the text box. bind must come first,
 * because the callback, bindValue's callers and getFieldAndValuePair rely on the lateinit
 * customField.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.extensions.afterTextChanged
import com.melvinia.beacon.internal.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.ui.R

internal class BeaconCustomFieldSingleView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit) :
    FrameLayout(context, attrs, defStyleAttr),
    BeaconCustomFieldView,
    KoinAccess {

    /**
     * Assigned only in bind; any earlier read throws UninitializedPropertyAccessException.
     */
    private lateinit var customField: BeaconCustomField

    private val inputLayout: TextInputLayout by lazy {
        findViewById<TextInputLayout>(R.id.custom_field_input_layout)
    }

    private val editText: EditText by lazy {
        findViewById<EditText>(R.id.custom_field_text)
    }

    private val stringResolver: BeaconStrings by currentScope().inject<BeaconStrings>()

    /**
     * Remains the empty value until the user types or bindValue supplies one.
     */
    private var customFieldValue = emptyCustomFieldValue()

    init {
        // All three field types share this one layout; the multiline branch in bind reshapes the
        // same edit text.
        View.inflate(context, R.layout.hs_beacon_view_custom_field_single_line, this)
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

    override fun bind(field: BeaconCustomField) {
        this.customField = field
        bindName(customField)
        // A type not matched here keeps the input type the edit text had after inflation.
        when (field.type) {
            BeaconCustomFieldType.singleline -> {
                editText.inputType = InputType.TYPE_CLASS_TEXT
            }

            BeaconCustomFieldType.number -> {
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            }

            BeaconCustomFieldType.multiline -> {
                editText.apply {
                    inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                        InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE

                    // The line count and the maximum length both come from integer resources. The
                    // assignment replaces any filters already on the edit text, and LengthFilter
                    // drops characters beyond the limit.
                    setLines(resources.getInteger(R.integer.hs_beacon_message_number_of_lines))
                    filters = arrayOf(InputFilter.LengthFilter(resources.getInteger(R.integer.hs_beacon_message_multi_line_length)))
                    // Top-left gravity makes text start at the top of the taller multi-line box
                    // instead of the vertical centre.
                    gravity = Gravity.TOP or Gravity.LEFT
                }
            }
        }

        editText.afterTextChanged { input ->
            customFieldValue = BeaconCustomFieldValue(customField.id, input.toString())
            // The error is cleared only once the box holds text; deleting all text leaves any
            // error in place.
            if (editText.text.isNotEmpty()) {
                resetError()
            }
            // The listener is notified after each edit, so it always receives the latest text.
            dataValueChangedListener(customField, customFieldValue)
        }
    }

    override fun bindError(errorMessage: String) {
        inputLayout.error = errorMessage
    }

    override fun bindValue(customFieldValue: BeaconCustomFieldValue) {
        this.customFieldValue = customFieldValue
        // This method does not call dataValueChangedListener itself.
        editText.text = customFieldValue.value.toSpannableStringBuilder()

        // As in the edit callback, an empty value leaves an existing error untouched.
        if (editText.text.isNotEmpty()) {
            this.resetError()
        }
    }

    override fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue> {
        return Pair(customField, customFieldValue)
    }

    //region util
    private fun bindName(field: BeaconCustomField) = with(field) {
        inputLayout.hint =
            if (required) {
                // A required field gets its hint from customFieldRequiredText(name); an optional
                // one shows just the name.
                stringResolver.customFieldRequiredText(field.name)
            } else {
                field.name
            }
    }

    private fun resetError() {
        inputLayout.error = null
    }
    //endregion
}
