package com.solrivia.app.data.accounts

import kotlinx.serialization.Serializable

/** Connect session (access token + linked user id). */
@Serializable
data class ConnectSession(val userId: String, val accessToken: String)
