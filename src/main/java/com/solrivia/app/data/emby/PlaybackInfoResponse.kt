package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the server reply decode without error; absent
 * MediaSources gives an empty list.
 */
@Serializable
data class PlaybackInfoResponse(
    @SerialName("MediaSources") val mediaSources: List<EmbyMediaSource> = emptyList(),
    @SerialName("PlaySessionId") val playSessionId: String = "",
    // Error code reported by the server alongside the playback info, if any.
    @SerialName("ErrorCode") val errorCode: String? = null,
)
