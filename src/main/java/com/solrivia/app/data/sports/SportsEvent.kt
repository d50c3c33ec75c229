/*
 * Holds one sports event as a serializable value; every field has a default, so kotlinx decoding
 * accepts absent keys.
 */
package com.solrivia.app.data.sports

import kotlinx.serialization.Serializable

@Serializable
data class SportsEvent(
    val id: String = "",
    val league: String = "",
    val name: String = "",
    val start: Long = 0L,
    val state: String = "pre",
    val venue: String = "",
    val allDay: Boolean = false,
    val sport: String = "",
)
