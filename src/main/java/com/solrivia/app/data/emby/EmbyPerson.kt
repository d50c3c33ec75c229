package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A cast or crew member of an item; [type] is `Actor`, `GuestStar`, `Director`… */
@Serializable
data class EmbyPerson(
    @SerialName("Id") val id: String = "",
    @SerialName("Name") val name: String = "",
    @SerialName("Role") val role: String? = null,
    @SerialName("Type") val type: String = "",
    @SerialName("PrimaryImageTag") val primaryImageTag: String? = null,
)
