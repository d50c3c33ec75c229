package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The PlaybackInfo body: who plays, from where, under which bitrate cap, and the device profile
 * the server matches its sources against. [isPlayback] and [autoOpenLiveStream] also travel as
 * query flags.
 */
@Serializable
data class PlaybackInfoRequest(
    @SerialName("UserId") val userId: String,
    /** Start position in Emby ticks (100 ns). */
    @SerialName("StartTimeTicks") val startTimeTicks: Long,
    @SerialName("AutoOpenMediaSource") val autoOpenMediaSource: Boolean,
    @SerialName("AlwaysBurnInSubtitleWhenTranscoding") val alwaysBurnInSubtitleWhenTranscoding: Boolean,
    @SerialName("MaxStreamingBitrate") val maxStreamingBitrate: Int,
    @SerialName("DeviceProfile") val deviceProfile: EmbyDeviceProfile,
    @SerialName("EnableDirectPlay") val enableDirectPlay: Boolean,
    @SerialName("EnableDirectStream") val enableDirectStream: Boolean,
    @SerialName("EnableTranscoding") val enableTranscoding: Boolean,
    @SerialName("AllowVideoStreamCopy") val allowVideoStreamCopy: Boolean,
    @SerialName("AllowAudioStreamCopy") val allowAudioStreamCopy: Boolean,
    @SerialName("IsPlayback") val isPlayback: Boolean = true,
    @SerialName("AutoOpenLiveStream") val autoOpenLiveStream: Boolean = true,
)
