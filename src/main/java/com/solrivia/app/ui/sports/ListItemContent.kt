/*
 * Renders one lazy-list row as a GameRow for the game at the given index. It supplies the league's
 * display name, the view model's match for that game, and the shared checking and tuner-failure
 * flags.
 */
package com.solrivia.app.ui.sports

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.solrivia.app.AppGraph
import com.solrivia.app.data.sports.SportsGame

class ListItemContent(
    private val items: List<Any>,
    private val graph: AppGraph,
    private val leagueNames: Map<String, String>,
    private val vm: SportsViewModel,
    private val checking: Boolean,
    private val failed: Boolean,
    private val firstRowFocus: FocusRequester,
    private val railEnabled: Boolean,
    private val onTune: (String) -> Unit,
) : @Composable
    (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
                                        // Every item must be a SportsGame, since anything else
                                        // fails this cast.
                                        val g = items[index] as SportsGame
                                        // An unknown league code falls back to its uppercase form,
                                        // so "nhl" becomes NHL. Only index 0 gets firstRowFocus,
                                        // and the card itself is focusable only when the rail is
                                        // disabled.
                                        GameRow(
                                            graph = graph,
                                            game = g,
                                            leagueName = leagueNames[g.league] ?: g.league.uppercase(),
                                            match = vm.matches[g.id],
                                            checking = checking,
                                            tunerFailed = failed,
                                            firstItemFocus = if (index == 0) firstRowFocus else null,
                                            focusableCard = !railEnabled,
                                            onTune = onTune,
                                        )
        }
}
