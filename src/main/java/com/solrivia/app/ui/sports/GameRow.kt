/*
 * Renders one List-layout game row by passing the game to the shared helpers gameStatus, TeamLine
 * and channelLine. Their output fills a fixed-width status column, a flexible matchup column and
 * an optional fixed-width channel text. Clicks are filtered here: the caller's onTune runs only
 * when a Match exists, so the caller need only look the channel up.
 */
package com.solrivia.app.ui.sports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.solrivia.app.AppGraph
import com.solrivia.app.data.sports.SportsChannelMatcher.Match
import com.solrivia.app.data.sports.SportsGame

/**
 * A game as one row of the List layout: status and league on the left, the matchup, and the
 * channel line. The row takes focus only when [focusableCard] (no rail beside the list); a row
 * with a matched channel tunes to it on click ([onTune] gets the game id).
 */
@Composable
internal fun GameRow(
    graph: AppGraph,
    game: SportsGame,
    leagueName: String,
    match: Match?,
    checking: Boolean,
    tunerFailed: Boolean,
    firstItemFocus: FocusRequester?,
    focusableCard: Boolean,
    onTune: (String) -> Unit,
) {
    // Clicking a row without a match does nothing. Focus is switched off through focusProperties
    // when focusableCard is false. The FocusRequester is attached only when one is given, so just
    // the first row can be targeted.
    Surface(
        onClick = { if (match != null) onTune(game.id) },
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .focusProperties { canFocus = focusableCard }
            .let { if (firstItemFocus != null) it.focusRequester(firstItemFocus) else it },
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.width(140.dp)) {
                Text(
                    gameStatus(game),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (game.isLive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
                Text(leagueName, style = MaterialTheme.typography.labelSmall)
            }
            Column(Modifier.weight(1f)) {
                // Scores show for both live and finished games; before kick-off only logos and
                // names appear.
                TeamLine(graph, game.away, game.isLive || game.isOver)
                TeamLine(graph, game.home, game.isLive || game.isOver)
            }
            // When channelLine returns null (a finished game without a match), the channel column
            // is left out and the matchup column widens.
            channelLine(game, match, checking, tunerFailed)?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(start = 12.dp).width(220.dp),
                )
            }
        }
    }
}
