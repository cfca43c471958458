package com.melvinia.beacon.internal.store

import com.melvinia.beacon.internal.model.BeaconCustomField

/**
 * Each flag is true when that field is missing or invalid; customFields lists the required custom
 * fields still without a value.
 */
internal data class FormValidation(
    val name: Boolean,
    val subject: Boolean,
    val message: Boolean,
    val email: Boolean,
    val customFields: List<BeaconCustomField>
) {
    /**
     * emptyFormValidation sets no flag and lists no field, so it is always valid.
     */
    val isValid: Boolean
        get() = !name && !subject && !message && !email && customFields.isEmpty()
}

internal fun emptyFormValidation(): FormValidation = FormValidation(
    name = false,
    subject = false,
    message = false,
    email = false,
    customFields = emptyList()
)
