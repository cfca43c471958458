package com.melvinia.beacon.core.common.util

import java.util.Locale

/**
 * Formats a byte count for display with binary (1024) steps, for example 532 gives "532 B", 1536
 * gives "1.5 KB" and 10485760 gives "10 MB".
 */
object FileSizeFormatter {

    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    fun format(bytes: Long): String {
        // A negative count prints as "0 B".
        if (bytes < 1024) {
            return "${maxOf(bytes, 0L)} ${units[0]}"
        }
        var value = bytes.toDouble()
        var unitIndex = 0
        // Stops at TB, so 2^50 bytes prints as "1024 TB".
        while (value >= 1024 && unitIndex < units.lastIndex) {
            value /= 1024
            unitIndex++
        }
        // Rounds to one decimal, so a value of 1023.96 KB prints as "1024 KB", not "1 MB".
        val rounded = Math.round(value * 10) / 10.0
        val number = if (rounded % 1.0 == 0.0) {
            rounded.toLong().toString()
        } else {
            // Locale.US keeps the decimal separator a dot in every locale.
            String.format(Locale.US, "%.1f", rounded)
        }
        return "$number ${units[unitIndex]}"
    }
}
