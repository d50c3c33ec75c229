/*
 * Describes one direct-play rule as a type plus container, video and audio codec, serialized under
 * Emby's capitalized JSON keys.
 */
package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any of the four keys is missing.
 */
@Serializable
data class EmbyDirectPlayProfile(
    @SerialName("Type") val type: String,
    @SerialName("Container") val container: String,
    @SerialName("VideoCodec") val videoCodec: String,
    @SerialName("AudioCodec") val audioCodec: String,
)
