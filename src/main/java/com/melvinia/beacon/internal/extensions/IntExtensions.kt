/*
 * Two Int tests: equal to zero, and above one.
 */
package com.melvinia.beacon.internal.extensions

internal fun Int.isZero(): Boolean = this == 0

internal fun Int.isMoreThanOne(): Boolean = this > 1
