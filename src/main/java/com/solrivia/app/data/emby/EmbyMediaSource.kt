package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Emby media source of an item.
 *
 * Each source describes whether it can be played directly or needs
 * transcoding, and carries the stream URLs for either case.
 */
@Serializable
data class EmbyMediaSource(
    @SerialName("Id") val id: String = "",
    @SerialName("Container") val container: String? = null,
    @SerialName("SupportsDirectStream") val supportsDirectStream: Boolean = true,
    @SerialName("SupportsDirectPlay") val supportsDirectPlay: Boolean = true,
    @SerialName("SupportsTranscoding") val supportsTranscoding: Boolean = false,
    @SerialName("RequiresOpening") val requiresOpening: Boolean = false,
    @SerialName("Bitrate") val bitrate: Long? = null,
    @SerialName("DirectStreamUrl") val directStreamUrl: String? = null,
    @SerialName("TranscodingUrl") val transcodingUrl: String? = null,
    @SerialName("MediaStreams") val mediaStreams: List<EmbyMediaStream> = emptyList(),
)
