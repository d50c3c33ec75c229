/*
 * Serializable league record; empty-string defaults let decoding succeed when fields are absent.
 */
package com.solrivia.app.data.sports

import kotlinx.serialization.Serializable

@Serializable
data class SportsLeague(
    val id: String = "",
    val name: String = "",
    val sport: String = ""
)
