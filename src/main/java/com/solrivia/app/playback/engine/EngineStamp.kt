package com.solrivia.app.playback.engine

/**
 * Cache-stamp factory: builds the live and VOD stamps from a fingerprint and
 * the Media3 version, so both are defined in one place.
 */
object EngineStamp {
    fun live(fingerprint: String, media3Version: String): String =
        "1|$fingerprint|$media3Version"

    /**
     * The extra field makes VOD and live stamps differ for the same inputs.
     */
    fun vod(fingerprint: String, media3Version: String): String =
        "1|1|$fingerprint|$media3Version"
}
