/*
 * Decodes a PIN record from JSON with capitalized keys; any field missing from the input falls
 * back to empty text or false.
 */
package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConnectPin(
    @SerialName("Pin") val pin: String = "",
    @SerialName("DeviceId") val deviceId: String = "",
    @SerialName("IsConfirmed") val isConfirmed: Boolean = false,
    @SerialName("IsExpired") val isExpired: Boolean = false,
)
