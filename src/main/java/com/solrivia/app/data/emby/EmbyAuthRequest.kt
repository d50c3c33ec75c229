/*
 * JSON body for authenticateByName, with its fields mapped to the keys Username and Pw.
 */
package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmbyAuthRequest(
    @SerialName("Username") val username: String,
    @SerialName("Pw") val pw: String,
)
