/*
 * Serializable subtitle format and method pair, read from JSON keys Format and Method.
 */
package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmbySubtitleProfile(
    @SerialName("Format") val format: String,
    @SerialName("Method") val method: String,
)
