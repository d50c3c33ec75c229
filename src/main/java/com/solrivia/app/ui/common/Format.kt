/*
 * Formats timestamps, byte counts and millisecond durations into short display strings, with the
 * two date patterns built once using the default locale.
 */
package com.solrivia.app.ui.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val dateTime = SimpleDateFormat("EEE, MMM d · h:mm a", Locale.getDefault())
private val clockFmt = SimpleDateFormat("h:mm a", Locale.getDefault())

fun formatDateTime(ms: Long): String = dateTime.format(Date(ms))

fun formatClock(ms: Long): String = clockFmt.format(Date(ms))

/** Human-readable byte size (B / KB / MB / GB). */
fun formatBytes(bytes: Long): String = when {
    // Gigabytes keep one decimal through floating division, while MB and KB shift and truncate, so
    // 1,572,864 bytes gives "1 MB".
    bytes >= 1L shl 30 -> String.format("%.1f GB", bytes / 1_073_741_824.0)
    bytes >= 1L shl 20 -> String.format("%d MB", bytes shr 20)
    bytes >= 1L shl 10 -> String.format("%d KB", bytes shr 10)
    else -> "$bytes B"
}

/** Human-readable minutes (e.g. "47 min" / "5 h 02 min") from a millisecond duration. */
fun formatMinutes(ms: Long): String {
    val min = ms / 60_000
    return when {
        // For example, 125 minutes gives "2 h 05 min".
        min >= 60 -> "%d h %02d min".format(min / 60, min % 60)
        min >= 1 -> "$min min"
        else -> "<1 min"
    }
}
