package com.solrivia.app.playback

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The caller's last caption choice, persisted as one JSON string. Unknown keys are
 * ignored; unparsable or absent input yields the defaults (captions off).
 *
 * [chosen] records whether an explicit choice has been made.
 */
@Serializable
internal data class CaptionPrefs(
    val enabled: Boolean = false,
    val language: String? = null,
    val service: String? = null,
    val chosen: Boolean = false,
) {
    fun encode(): String = json.encodeToString(this)

    companion object {
        // Ignoring unknown keys lets a string that carries extra fields still decode rather than
        // fall back to the defaults.
        private val json = Json { ignoreUnknownKeys = true }

        fun decode(value: String?): CaptionPrefs {
            if (value != null) {
                // Any parse failure becomes null here, so decode never throws.
                runCatching { json.decodeFromString<CaptionPrefs>(value) }
                    .getOrNull()?.let { return it }
            }
            return CaptionPrefs()
        }
    }
}
