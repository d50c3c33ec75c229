/*
 * Holds one decoded game with a default for every field, so missing keys decode, and derives live
 * and finished flags from the state string.
 */
package com.solrivia.app.data.sports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SportsGame(
    val id: String = "",
    val league: String = "",
    val start: Long = 0,
    val name: String = "",
    @SerialName("short") val short: String = "",
    val state: String = "pre",     // pre | in | post
    val completed: Boolean = false,
    val detail: String = "",
    val home: SportsTeam = SportsTeam(),
    val away: SportsTeam = SportsTeam(),
    val networks: List<String> = emptyList(),
    val national: List<String> = emptyList(),
    val venue: String = ""
) {
    val isLive get() = state == "in"
    /**
     * Either signal is enough: a true completed flag marks the game over even while state is not
     * yet post.
     */
    val isOver get() = state == "post" || completed
}
