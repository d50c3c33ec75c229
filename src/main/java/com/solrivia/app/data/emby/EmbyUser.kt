package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server user a sign-in answered for. */
@Serializable
data class EmbyUser(
    @SerialName("Id") val id: String = "",
    @SerialName("Name") val name: String = "",
)
