package com.melvinia.beacon.model

/**
 * Values that fill the contact form in advance; also the shape of the saved contact-form draft.
 * attachments are file URIs, customFieldValues map a custom field id to its value.
 */
data class PreFilledForm(
    val name: String = "",
    val email: String = "",
    val subject: String = "",
    val message: String = "",
    val attachments: List<String> = emptyList(),
    val customFieldValues: Map<Int, String> = emptyMap()
)

/**
 * With every field empty, isValidPrefilledValue is false for every custom field, so none is
 * hidden.
 */
fun emptyPreFilledForm(): PreFilledForm = PreFilledForm()
