/*
 * Decodes the AccessToken and User JSON fields; missing ones fall back to empty or null.
 */
package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectAuth(
    @SerialName("AccessToken") val accessToken: String = "",
    @SerialName("User") val user: ConnectUser? = null,
)
