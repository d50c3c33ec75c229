package com.solrivia.app.data.emby

/**
 * A resolved, ready-to-play Emby stream: the stream URL, the session/media ids,
 * and the external-subtitle track descriptors.
 */
data class EmbySession(
    val url: String,
    val playSessionId: String,
    val mediaSourceId: String,
    val subtitles: List<EmbySubtitle> = emptyList(),
    /** How Emby decided to serve the stream — see [EmbyPlayMethod]. */
    val playMethod: EmbyPlayMethod = EmbyPlayMethod.DIRECT_PLAY,
    /** True when [url] is an HLS playlist. */
    val adaptiveHls: Boolean = false,
    /** Subtitles embedded in the stream. */
    val embeddedSubtitles: List<EmbyEmbeddedSubtitle> = emptyList(),
    /**
     * The selected media source's stream set as the server reported it, or empty
     * when it wasn't available.
     */
    val mediaStreams: List<EmbyMediaStream> = emptyList(),
    /**
     * The media-item id this session plays (distinct from [mediaSourceId]), or
     * empty when unknown.
     */
    val itemId: String = "",
) {
    /** Deliberately omits [url]. */
    override fun toString(): String =
        "EmbySession(method=$playMethod, hls=$adaptiveHls, " +
            "subtitles=${subtitles.size}, embedded=${embeddedSubtitles.size})"
}
