package com.melvinia.beacon.internal.store

/**
 * Replaces the form's validation as a whole, for example after the custom fields were checked
 * together.
 */
internal data class CustomFieldAction(val validation: FormValidation) : StoreAction
