package com.solrivia.app.playback

import kotlin.ranges.coerceAtLeast

/** One caption track exposed by the player. */
data class CaptionTrack(
    /** Identity of the track. */
    val key: String,
    val kind: CaptionKind,
    /** CEA channel (608) / service number (708), or [NO_CHANNEL]. */
    val channel: Int,
    /** Language code as reported by the player, or null. */
    val language: String?,
    /** Currently selected. */
    val selected: Boolean,
    /** Raw label reported by the player, if any. */
    val name: String? = null,
) {
    /** `"608:n"` / `"708:n"` id for the caller's preference; null for [CaptionKind.OTHER]. */
    val service: String?
        get() = when (kind) {
            // Clamping maps NO_CHANNEL and 0 to 1, so a 608 track with channel -1 yields "608:1",
            // the same id as channel 1.
            CaptionKind.CEA608 -> "608:${channel.coerceAtLeast(1)}"
            CaptionKind.CEA708 -> "708:${channel.coerceAtLeast(1)}"
            CaptionKind.OTHER -> null
        }

    /** Short label: language name, else service label, else name, else "Subtitles". */
    val shortLabel: String
        get() = CaptionPolicy.languageName(language)
            ?: serviceLabel
            ?: name?.takeUnless { it.isBlank() }
            ?: "Subtitles"

    /**
     * Row label for the subtitle picker: language plus service when both are known,
     * otherwise whichever is known, falling back to the name or "Subtitles".
     */
    val rowLabel: String
        get() {
            val lang = CaptionPolicy.languageName(language)
            val service = serviceLabel
            return when {
                // The service is appended only when the language is also known; a track with
                // neither falls through to the name.
                lang != null && service != null -> "$lang ($service)"
                lang != null -> lang
                service != null -> service
                else -> name?.takeUnless { it.isBlank() } ?: "Subtitles"
            }
        }

    private val serviceLabel: String?
        get() = when (kind) {
            // Same clamp as service, so the label always matches the id: channel -1 shows as "CC1"
            // with id "608:1".
            CaptionKind.CEA608 -> "CC${channel.coerceAtLeast(1)}"
            CaptionKind.CEA708 -> "Service ${channel.coerceAtLeast(1)}"
            CaptionKind.OTHER -> null
        }

    companion object {
        /** Sentinel for captions without a known channel number. */
        const val NO_CHANNEL = -1
    }
}
