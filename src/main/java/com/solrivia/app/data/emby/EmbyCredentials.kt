package com.solrivia.app.data.emby

import kotlinx.serialization.Serializable

/** The saved login, serialized to JSON and sealed into the account's credentialsSealed. */
@Serializable
data class EmbyCredentials(
    val login: String,
    val password: String,
)
