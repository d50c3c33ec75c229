package com.solrivia.app.data.accounts

import kotlinx.serialization.Serializable

/** One signed-in Emby account as held on-device. */
@Serializable
data class EmbyAccount(
    val serverUrl: String,
    val userId: String,
    val accessToken: String,
    val username: String = "",
    val login: String = "",
    val trustedCertOrigin: String? = null,
    val trustedCertPin: String? = null,
    val credentialsSealed: String? = null,
    val reSignInBlockedUntilMs: Long = 0,
) {
    /** Never include the access token in toString. */
    override fun toString(): String =
        "EmbyAccount(userId=$userId, username=$username, pinned=${trustedCertPin != null}, savedLogin=${credentialsSealed != null}, blockedUntil=$reSignInBlockedUntilMs)"
}
