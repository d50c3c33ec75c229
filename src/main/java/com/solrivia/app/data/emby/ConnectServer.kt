package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A server linked to the Connect user: its remote [url], an optional LAN [localAddress] and the
 * [accessKey] that Connect/Exchange trades for a local token.
 */
@Serializable
data class ConnectServer(
    @SerialName("Name") val name: String = "",
    @SerialName("Url") val url: String = "",
    @SerialName("LocalAddress") val localAddress: String? = null,
    @SerialName("AccessKey") val accessKey: String = "",
)
