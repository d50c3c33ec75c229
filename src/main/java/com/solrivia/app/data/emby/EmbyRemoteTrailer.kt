package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A remote trailer: its URL and name. */
@Serializable
data class EmbyRemoteTrailer(
    @SerialName("Url") val url: String = "",
    @SerialName("Name") val name: String = "",
)
