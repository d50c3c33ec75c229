package com.solrivia.app.data.emby

/**
 * The viewer's cap on Emby streaming bitrate, stored under [key]. [ORIGINAL] asks for the source
 * as it is; the others cap [bitrate] (bits per second), so the server picks or transcodes a
 * smaller stream.
 */
enum class EmbyQuality(val key: String, val bitrate: Int) {
    ORIGINAL("original", 140_000_000),
    HIGH("20mbps", 20_000_000),
    MEDIUM("8mbps", 8_000_000),
    LOW("3mbps", 3_000_000),
    ;

    companion object {
        /** An unknown or missing key reads as [ORIGINAL]. */
        fun fromKey(key: String?): EmbyQuality = entries.firstOrNull { it.key == key } ?: ORIGINAL
    }
}
