package com.solrivia.app.ui.sports

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.imageLoader
import com.solrivia.app.AppGraph
import com.solrivia.app.data.sports.SportsChannelMatcher.Match
import com.solrivia.app.data.sports.SportsGame
import com.solrivia.app.data.sports.SportsTeam
import com.solrivia.app.ui.common.formatClock

/** Kick-off time before the game, the feed's detail (minute, "FT") once it started. */
internal fun gameStatus(game: SportsGame): String = when {
    game.isLive -> "LIVE · ${game.detail}"
    game.isOver -> game.detail.ifBlank { "Final" }
    else -> formatClock(game.start * 1000L)
}

/**
 * What the card says about the game's channel: the matched channel, else why there is none.
 * Finished games are not matched, so they say nothing.
 */
internal fun channelLine(game: SportsGame, match: Match?, checking: Boolean, tunerFailed: Boolean): String? = when {
    match != null -> "▶ " + match.channel.name
    game.isOver -> null
    checking -> "Checking channels…"
    tunerFailed -> "Channel list unavailable"
    else -> "No channel found"
}

/** One team line: logo, name, and the score once the game started. */
@Composable
internal fun TeamLine(graph: AppGraph, team: SportsTeam, showScore: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (team.logo.isNotBlank()) {
            AsyncImage(
                model = team.logo,
                imageLoader = graph.appContext.imageLoader,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            team.name,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = true),
        )
        if (showScore) {
            Text(team.score, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold)
        }
    }
}
