package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The format the server transcodes to when nothing plays directly. Emby's PascalCase keys. */
@Serializable
data class EmbyTranscodingProfile(
    @SerialName("Type") val type: String,
    @SerialName("Container") val container: String,
    @SerialName("VideoCodec") val videoCodec: String,
    @SerialName("AudioCodec") val audioCodec: String,
    @SerialName("Protocol") val protocol: String,
    @SerialName("Context") val context: String,
    @SerialName("MaxAudioChannels") val maxAudioChannels: String,
    @SerialName("MinSegments") val minSegments: Int,
    @SerialName("SegmentLength") val segmentLength: Int,
    @SerialName("BreakOnNonKeyFrames") val breakOnNonKeyFrames: Boolean,
    @SerialName("CopyTimestamps") val copyTimestamps: Boolean,
)
