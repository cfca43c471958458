package com.melvinia.beacon.internal.core.extensions

import android.content.SharedPreferences

/**
 * The stored string for key, or "" when none is stored.
 */
internal fun SharedPreferences.getStringOrEmpty(key: String): String = getString(key, "") ?: ""
