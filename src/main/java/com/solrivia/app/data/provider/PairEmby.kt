package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable

/**
 * The Emby service a portal hands out. With [token] and [userId] the account is used as given;
 * otherwise it signs in with [username] and [password]. All fields optional.
 */
@Serializable
data class PairEmby(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val token: String = "",
    val userId: String = "",
)
