package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable

/** Cloud TV service entry with its access details; all fields optional. */
@Serializable
data class PairCloudTv(
    val serviceId: String = "",
    val productId: Int = 0,
    val cdnBase: String = "",
    val username: String = "",
    val password: String = "",
    val label: String = ""
)
