/*
 * Decodes an access token and user id from capitalized JSON keys, each empty when absent.
 */
package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectPinAuth(
    @SerialName("AccessToken") val accessToken: String = "",
    @SerialName("UserId") val userId: String = "",
)
