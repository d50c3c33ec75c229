package com.solrivia.app.data.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The sign-in answer. Both parts may be missing: a refused or lapsed line can answer with
 * user_info alone.
 */
@Serializable
data class XtHandshake(
    @SerialName("user_info") val userInfo: XtUserInfo? = null,
    @SerialName("server_info") val serverInfo: XtServerInfo? = null,
)
