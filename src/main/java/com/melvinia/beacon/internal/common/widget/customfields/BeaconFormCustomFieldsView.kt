package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.di.KoinAccess
import com.melvinia.beacon.di.inject
import com.melvinia.beacon.internal.common.BeaconStrings
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.extensions.hide
import com.melvinia.beacon.internal.extensions.show
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.internal.model.BeaconCustomFieldType
import com.melvinia.beacon.internal.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.store.FormState

/**
 * The custom fields of the contact form, one row per field: a text row for single-line,
 * multi-line and number fields, and a picker row for dropdowns. Fields answered by a pre-filled
 * value are hidden, but their value still goes into [values].
 */
internal class BeaconFormCustomFieldsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), KoinAccess {

    private val stringResolver: BeaconStrings by inject()

    /** Every field of the form, hidden ones included, in the order the API gave them. */
    private var fields: List<BeaconCustomField> = emptyList()

    /** The values the form state held for each field id, used for the hidden fields. */
    private var stateValues: Map<Int, String> = emptyMap()

    private val fieldViews = LinkedHashMap<Int, BeaconCustomFieldView>()

    private var currentMissingFields: List<BeaconCustomField>? = null

    private var listener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit = { _, _ -> }

    init {
        orientation = VERTICAL
    }

    /**
     * Rows are built when the set of fields changes, and filled with the values the state holds
     * (a pre-filled form or a restored draft); later renders only update the required-field
     * errors, so what the user types is never overwritten.
     */
    fun render(
        state: FormState.FormLoaded,
        listener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
    ) {
        this.listener = listener
        // Refreshed on every render, so hidden fields always report the latest state values.
        stateValues = state.customFieldValues.toMap()

        // Rebuilding discards what the user typed, so it happens only when the field list or the
        // hidden flags change.
        if (fields != state.customFields || fields.map { it.hidden } != state.customFields.map { it.hidden }) {
            buildFields(state.customFields)
        }

        renderMissingFields(state.validation.customFields)
    }

    private fun buildFields(newFields: List<BeaconCustomField>) {
        removeAllViews()
        fieldViews.clear()
        // Cleared so the next renderMissingFields applies the errors to the new rows even if the
        // validation list is unchanged.
        currentMissingFields = null
        fields = newFields

        // Reads the listener property at call time, so a listener passed to a later render also
        // reaches rows built earlier.
        val valueListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit =
            { field, value -> listener(field, value) }

        newFields.filterNot { it.hidden }.forEach { field ->
            val fieldView = when (field.type) {
                BeaconCustomFieldType.dropdown -> BeaconCustomFieldDropdownView(context, valueListener)
                else -> BeaconCustomFieldSingleView(context, valueListener)
            }
            addView(fieldView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            fieldView.bind(field)
            // An empty state value leaves the row unbound.
            stateValues[field.id]?.takeIf { it.isNotEmpty() }?.let { value ->
                fieldView.bindValue(BeaconCustomFieldValue(field.id, value))
            }
            fieldViews[field.id] = fieldView
        }

        // The view is hidden when there are no fields or every field is hidden.
        if (fieldViews.isEmpty()) hide() else show()
    }

    private fun renderMissingFields(missingFields: List<BeaconCustomField>) {
        // Errors are set only when the validation changes, so a field the user has since filled
        // is not flagged again by a repeated state.
        if (currentMissingFields == missingFields) return
        currentMissingFields = missingFields

        val errorMessage = stringResolver.fieldRequiredText()
        // Hidden fields have no row, so their errors are not shown.
        missingFields.forEach { field ->
            fieldViews[field.id]?.bindError(errorMessage)
        }
    }

    private fun valueOf(field: BeaconCustomField): BeaconCustomFieldValue {
        // A row's value wins over the state's; hidden fields have no row and use the state value.
        // With neither, the value is "".
        val value = fieldViews[field.id]?.getFieldAndValuePair()?.second?.value
            ?: stateValues[field.id]
            ?: ""
        // A whitespace-only value counts as no value.
        return if (value.isBlank()) emptyCustomFieldValue() else BeaconCustomFieldValue(field.id, value)
    }

    /**
     * True when every required field has a value and every number field holds a number.
     */
    fun areCustomFieldsValid(): Boolean = fields.all { field ->
        val value = valueOf(field)
        val hasValue = value != emptyCustomFieldValue()
        val requiredMet = !field.required || hasValue
        // An empty number field passes unless it is required. "12.5" and " 3 " pass after
        // trimming; "1,5" fails because it is not a plain decimal.
        val numberMet = field.type != BeaconCustomFieldType.number || !hasValue ||
            value.value.trim().toBigDecimalOrNull() != null
        requiredMet && numberMet
    }

    /**
     * The value of every field, hidden ones included; a field without a value maps to the empty
     * value, which is not sent.
     */
    fun values(): Map<BeaconCustomField, BeaconCustomFieldValue?> =
        fields.associateWith { valueOf(it) }
}
