/*
 * Holds a serializable record of leagues, games, events, string-keyed alias lists and error
 * strings, plus date, time zone, generation time and hash strings.
 */
package com.solrivia.app.data.sports

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits a field yields zero, an empty string or
 * an empty collection instead of failing.
 */
@Serializable
data class SportsDay(
    val v: Int = 0,
    val date: String = "",
    val tz: String = "",
    val generatedAt: String = "",
    val hash: String = "",
    val leagues: List<SportsLeague> = emptyList(),
    val aliases: Map<String, List<String>> = emptyMap(),
    val errors: List<String> = emptyList(),
    val games: List<SportsGame> = emptyList(),
    val events: List<SportsEvent> = emptyList(),
)
