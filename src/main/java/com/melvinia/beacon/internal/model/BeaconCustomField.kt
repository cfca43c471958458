package com.melvinia.beacon.internal.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

/**
 * A custom field of the contact form. hidden is not part of the API: it is set when a pre-filled
 * value already answers the field, and it stays out of equals and hashCode because fields are map
 * keys.
 */
data class BeaconCustomField(
    val id: Int = 0,
    val name: String = "",
    val type: BeaconCustomFieldType = BeaconCustomFieldType.singleline,
    val required: Boolean = false,
    val options: List<BeaconCustomFieldOption> = emptyList()
) {
    /**
     * It is declared in the body, so the data class's equals, hashCode, copy and toString ignore
     * it. A copy starts with hidden false again.
     */
    var hidden: Boolean = false

    /**
     * True when the pre-filled values hold a usable value for this field: not blank, a number for
     * a number field, and one of the option ids for a dropdown.
     */
    fun isValidPrefilledValue(prefilled: Map<Int, String>): Boolean {
        val value = prefilled[id]
        // Null, empty and whitespace-only values never count, whatever the field type.
        if (value.isNullOrBlank()) return false

        return when (type) {
            // Spaces around the value are trimmed first: " 5 " passes as a number and matches
            // option id 5, while "5a" passes neither check.
            BeaconCustomFieldType.number -> value.trim().toBigDecimalOrNull() != null
            BeaconCustomFieldType.dropdown -> options.any { it.id.toString() == value.trim() }
            BeaconCustomFieldType.singleline, BeaconCustomFieldType.multiline -> true
        }
    }
}

data class BeaconCustomFieldOption(
    val id: Int = 0,
    val label: String = ""
)

enum class BeaconCustomFieldType {
    singleline,
    multiline,
    number,
    dropdown
}

data class BeaconCustomFieldApi(
    val items: List<BeaconCustomField> = emptyList()
)

/**
 * The value of a custom field nothing has been entered for.
 */
fun emptyCustomFieldValue(): BeaconCustomFieldValue = BeaconCustomFieldValue()
