/*
 * Decoded authenticateByName reply whose defaults let it decode even when User or AccessToken is
 * absent.
 */
package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmbyAuthResponse(
    @SerialName("User") val user: EmbyUser? = null,
    @SerialName("AccessToken") val accessToken: String = "",
)
