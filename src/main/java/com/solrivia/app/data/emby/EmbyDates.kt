package com.solrivia.app.data.emby

import java.time.OffsetDateTime

/**
 * Epoch milliseconds of an Emby date (ISO-8601 with offset, e.g. `2024-05-01T20:15:00.0000000Z`),
 * or null when it is missing or can't be read.
 */
fun embyDateMs(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    return runCatching { OffsetDateTime.parse(value.trim()).toInstant().toEpochMilli() }.getOrNull()
}
