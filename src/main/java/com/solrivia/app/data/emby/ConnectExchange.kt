/*
 * Decodes the LocalUserId and AccessToken JSON fields, each becoming an empty string when absent.
 */
package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectExchange(
    @SerialName("LocalUserId") val localUserId: String = "",
    @SerialName("AccessToken") val accessToken: String = "",
)
