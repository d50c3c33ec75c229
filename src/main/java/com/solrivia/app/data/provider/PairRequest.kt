/*
 * Holds a code string and a PairDeviceInfo together as one value that kotlinx.serialization can
 * encode.
 */
package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(
    val code: String,
    val device: PairDeviceInfo,
)
