package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The Emby Connect user; a PIN sign-in knows only the id. */
@Serializable
data class ConnectUser(
    @SerialName("Id") val id: String = "",
    @SerialName("Name") val name: String = "",
)
