/*
 * Holds server details decoded with kotlinx.serialization; every field defaults to an empty
 * string, so a missing key still decodes.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Timezone and both ports are read through FlexString, while url and serverProtocol are read as
 * plain strings.
 */
@Serializable
data class XtServerInfo(
    @Serializable(with = FlexString::class) val timezone: String = "",
    val url: String = "",
    @Serializable(with = FlexString::class) val port: String = "",
    @SerialName("https_port") @Serializable(with = FlexString::class) val httpsPort: String = "",
    @SerialName("server_protocol") val serverProtocol: String = "",
)
