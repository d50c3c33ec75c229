package com.solrivia.app.data.emby

/**
 * Per-user playback state attached to Emby item DTOs.
 */
@kotlinx.serialization.Serializable
data class EmbyUserData(
    /** Resume position in Emby ticks (100ns). */
    @kotlinx.serialization.SerialName("PlaybackPositionTicks") val positionTicks: Long = 0,
    @kotlinx.serialization.SerialName("Played") val played: Boolean = false,
    @kotlinx.serialization.SerialName("PlayedPercentage") val playedPercentage: Double? = null,
    @kotlinx.serialization.SerialName("LastPlayedDate") val lastPlayedDate: String? = null,
)
