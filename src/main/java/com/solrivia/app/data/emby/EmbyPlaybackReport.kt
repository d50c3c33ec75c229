package com.solrivia.app.data.emby

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body of the start, progress and stop reports. Positions are Emby ticks (100 ns).
 * PlayMethod is always sent, since a server reading no method would not assume direct play.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EmbyPlaybackReport(
    @SerialName("ItemId") val itemId: String,
    @SerialName("PositionTicks") val positionTicks: Long,
    @SerialName("IsPaused") val isPaused: Boolean = false,
    @EncodeDefault @SerialName("PlayMethod") val playMethod: String = EmbyPlayMethod.DIRECT_PLAY.wire,
    @SerialName("PlaySessionId") val playSessionId: String? = null,
    @SerialName("MediaSourceId") val mediaSourceId: String? = null,
)
