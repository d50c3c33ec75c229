package com.solrivia.app.playback.engine

/**
 * What [VodPlayerEngine.load] needs beyond the URL.
 */
class VodLoad(
    /** The streamable URI. */
    val url: String,
    /** Position to start at, in milliseconds. */
    val startMs: Long,
    /** Resolved sidecar subtitles. */
    val subtitles: List<SidecarSubtitle>,
    /** Client user agent used for the playback request. */
    val userAgent: String,
    /** Whether Emby HLS access applies to this load. */
    val embyHlsAccess: Boolean = false,
    /** Subtitle to select on load, or null for the engine's default. */
    val selectSubtitleId: String? = null,
) {
    /**
     * The subtitle list shows only its count and the selection only whether one is set; a URL with
     * no colon logs its scheme as "?".
     */
    override fun toString() =
        // Only the scheme is logged, never the full URL.
        "VodLoad(scheme=${url.substringBefore(':', "?")}, startMs=$startMs, " +
            "subtitles=${subtitles.size}, embyHls=$embyHlsAccess, select=${selectSubtitleId != null})"
}
