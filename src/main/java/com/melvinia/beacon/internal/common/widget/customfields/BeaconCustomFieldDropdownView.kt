package com.melvinia.beacon.internal.common.widget.customfields

import android.content.Context
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField
import com.melvinia.beacon.ui.R

/**
 * A dropdown custom field: tapping it opens a list of the field's options, and the chosen option's
 * id becomes the value while its label is shown in the field.
 */
internal class BeaconCustomFieldDropdownView(
    context: Context,
    dataValueChangedListener: (BeaconCustomField, BeaconCustomFieldValue) -> Unit
) : BeaconCustomFieldPopupView(context, dataValueChangedListener) {

    init {
        // The text only shows the chosen label; it is never typed into.
        findViewById<EditText>(R.id.custom_field_popup_text)?.apply {
            // With no input type the soft keyboard does not open for this field.
            inputType = InputType.TYPE_NULL
            isFocusable = false
            isFocusableInTouchMode = false
            isCursorVisible = false
        }
    }

    override fun showPicker() {
        val options = customField.options
        // With no options there is nothing to pick, so no dialog opens.
        if (options.isEmpty()) return

        val currentValue = getFieldAndValuePair().second.value
        // The value holds the option id as a string. A value matching no option gives -1, and the
        // dialog then opens with nothing checked.
        val checkedItem = options.indexOfFirst { it.id.toString() == currentValue }
        val labels = options.map { it.label }.toTypedArray<CharSequence>()

        AlertDialog.Builder(context)
            .setTitle(customField.name)
            .setSingleChoiceItems(labels, checkedItem) { dialog, which ->
                bindValue(BeaconCustomFieldValue(customField.id, options[which].id.toString()))
                // The first tap both sets the value and closes the list; there is no confirm step.
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The value holds the option id; the field shows that option's label, or nothing for an id the
     * field does not have.
     */
    override fun getLabelFromValue(beaconCustomFieldValue: BeaconCustomFieldValue): String {
        return customField.options
            .firstOrNull { it.id.toString() == beaconCustomFieldValue.value }
            ?.label
            ?: ""
    }
}
