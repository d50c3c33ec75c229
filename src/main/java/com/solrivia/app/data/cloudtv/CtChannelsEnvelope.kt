package com.solrivia.app.data.cloudtv

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The channel-list envelope. `tv` is the category array; `ServerTime` is
 * read into [serverTime].
 */
@Serializable
internal data class CtChannelsEnvelope(
    @SerialName("ServerTime") val serverTime: String = "",
    val tv: List<CtCategory> = emptyList(),
)
