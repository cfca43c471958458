/*
 * Defines the contract shared by custom-field widgets: bind a field definition, show an error, set
 * a value, and read back the field with its current value.
 */
package com.melvinia.beacon.internal.common.widget.customfields

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.model.BeaconCustomField

internal interface BeaconCustomFieldView {

    fun bind(field: BeaconCustomField)

    fun bindError(errorMessage: String)

    fun bindValue(customFieldValue: BeaconCustomFieldValue)

    fun getFieldAndValuePair(): Pair<BeaconCustomField, BeaconCustomFieldValue>
}
