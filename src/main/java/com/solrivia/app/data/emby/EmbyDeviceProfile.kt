package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What this player can take: direct-play formats, the transcode target and subtitle methods. */
@Serializable
data class EmbyDeviceProfile(
    @SerialName("Name") val name: String,
    @SerialName("MaxStreamingBitrate") val maxStreamingBitrate: Int,
    @SerialName("DirectPlayProfiles") val directPlayProfiles: List<EmbyDirectPlayProfile>,
    @SerialName("TranscodingProfiles") val transcodingProfiles: List<EmbyTranscodingProfile>,
    @SerialName("SubtitleProfiles") val subtitleProfiles: List<EmbySubtitleProfile>,
)
