package com.solrivia.app.data.parental

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

// Entries that fail to decode are skipped; unreadable data gives an empty set.
internal fun <T> decodeSet(
    json: Json,
    raw: String?,
    serializer: KSerializer<T>,
): Set<T> {
    if (raw == null) return emptySet()
    return runCatching {
        // A malformed string or a non-array value throws here and yields the empty set.
        val arr = json.decodeFromString(JsonArray.serializer(), raw)
        // Each element has its own catch, so one bad entry is dropped without losing the rest.
        arr.mapNotNull { runCatching { json.decodeFromJsonElement(serializer, it) }.getOrNull() }
            .toSet()
    }.getOrDefault(emptySet())
}
