/*
 * Serializable team record with score and record kept as strings; every field defaults to empty,
 * so input missing any key still decodes.
 */
package com.solrivia.app.data.sports

import kotlinx.serialization.Serializable

@Serializable
data class SportsTeam(
    val id: String = "",
    val name: String = "",
    val short: String = "",
    val nick: String = "",
    val abbr: String = "",
    val logo: String = "",
    val score: String = "",
    val record: String = ""
)
