/*
 * Holds a refresh token and a PairDeviceInfo together as one value that kotlinx.serialization can
 * encode.
 */
package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable

@Serializable
data class PairRefreshRequest(
    val refreshToken: String,
    val device: PairDeviceInfo,
)
