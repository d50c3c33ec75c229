/*
 * Renders a Scores-grid card by stacking, in one Column, a combined league-and-status label, the
 * away and home TeamLine, and the optional channelLine text. Unlike the list row it has no focus
 * toggle, so every card stays focusable and only the first may carry the FocusRequester.
 */
package com.solrivia.app.ui.sports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.solrivia.app.AppGraph
import com.solrivia.app.data.sports.SportsChannelMatcher.Match
import com.solrivia.app.data.sports.SportsGame

/**
 * A game as a score card for the Scores grid: league and status, both teams with their scores,
 * and the channel line. A card with a matched channel tunes to it on click ([onTune] gets the
 * game id).
 */
@Composable
internal fun ScoreCard(
    graph: AppGraph,
    game: SportsGame,
    leagueName: String,
    match: Match?,
    checking: Boolean,
    tunerFailed: Boolean,
    firstItemFocus: FocusRequester?,
    onTune: (String) -> Unit,
) {
    // Computed once and shared by both team lines, so the scores appear together once the game is
    // live or over.
    val started = game.isLive || game.isOver
    // A click is passed on as the game id only when a channel was matched; otherwise it is
    // ignored.
    Surface(
        onClick = { if (match != null) onTune(game.id) },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .padding(6.dp)
            .let { if (firstItemFocus != null) it.focusRequester(firstItemFocus) else it },
    ) {
        Column(Modifier.padding(12.dp)) {
            // Live games turn the header red with the error colour.
            Text(
                "$leagueName · ${gameStatus(game)}",
                style = MaterialTheme.typography.labelMedium,
                color = if (game.isLive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TeamLine(graph, game.away, started)
            TeamLine(graph, game.home, started)
            // A finished game without a match gives null, leaving the card with no channel line.
            channelLine(game, match, checking, tunerFailed)?.let {
                Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
