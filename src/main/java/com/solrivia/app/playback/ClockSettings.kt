package com.solrivia.app.playback

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The on-screen clock overlay: whether it shows, and its [ClockPosition], [ClockSize] and
 * [ClockTransparency] keys, stored together as one JSON string ([encode] / [decode]) so each
 * setter can change one field in a single edit. A missing or bad blob decodes to defaults.
 */
@Serializable
data class ClockSettings(
    val enabled: Boolean = false,
    val position: String = ClockPosition.TOP_RIGHT.key,
    val size: String = ClockSize.MEDIUM.key,
    val transparency: String = ClockTransparency.OPAQUE.key,
) {
    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        // Extra fields in a stored blob are skipped instead of failing the whole decode.
        private val json = Json { ignoreUnknownKeys = true }

        // A never-saved key (null) and malformed JSON both give the defaults.
        fun decode(value: String?): ClockSettings =
            runCatching { json.decodeFromString(serializer(), value ?: return ClockSettings()) }
                .getOrDefault(ClockSettings())
    }
}
