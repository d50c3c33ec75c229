package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

/** One programme row in an EPG cache blob. */
@Serializable
data class EpgBlobProgram(
    val n: String = "",
    val d: String = "",
    val s: Long = 0,
    val e: Long = 0,
)
