/*
 * Draws the series action row as one lazy-list item, with everything it needs captured in the
 * constructor and drawn when invoke runs in the given LazyItemScope. The buttons never open
 * dialogs or change favorites themselves. They set the caller's MutableState flags
 * (showSeasonPicker, showPlayerDialog) to true or call the view model, and the caller owns closing
 * and the resulting state. The focus requesters come from the caller, so it can move focus onto
 * Play, onto the season button, or onto Favorites when Play is absent.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.solrivia.app.AppGraph
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.playback.VodEngineViewModel
import com.solrivia.app.playback.engine.VodEngineKey
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton

// -----------------------------------------------------------------------------
// Action row: Play / Season picker / Favorites / Player.
// -----------------------------------------------------------------------------

internal class SeriesActionsItem(
    private val target: PlayTarget?,
    private val playTarget: () -> Unit,
    private val playFocus: FocusRequester,
    private val groups: List<SeasonGroup>,
    private val shown: SeasonGroup?,
    private val seasonFocus: FocusRequester,
    private val vm: SeriesViewModel,
    private val seriesKey: VodEngineKey?,
    private val graph: AppGraph,
    private val vodVm: VodEngineViewModel?,
    private val showSeasonPicker: MutableState<Boolean>,
    private val isFav: State<Boolean>,
    private val embyStored: State<EmbyAccount?>,
    private val showPlayerDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {

    /**
     * The row reads isFav and embyStored during composition, so changes to either State recompose
     * it with the new favorite label and Player visibility.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) = scope.run {
        // The row scrolls horizontally so actions wider than the screen stay reachable.
        Row(
            modifier = Modifier
                .padding(bottom = 12.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 1) Play, only rendered when there is a target.
            target?.let {
                // PlayButtonLabel builds the label from the non-null target passed in as it.
                TvButton(
                    onClick = playTarget,
                    modifier = Modifier.focusRequester(playFocus),
                ) { PlayLabelContent(it) }
            }

            // 2) Season picker (only when there are multiple seasons).
            if (groups.size > 1 && shown != null) {
                // The season button only ever sets showSeasonPicker to true; nothing in this row
                // sets it back to false.
                TvOutlinedButton(
                    onClick = { showSeasonPicker.value = true },
                    modifier = Modifier.focusRequester(seasonFocus),
                ) {
                    // For example, season 2 with 10 episodes reads "Season 2 (10 episodes) ▾".
                    Text(
                        text =
                            "${SeasonList.label(shown.season)} " +
                                "(${shown.episodes.size} episodes) ▾",
                    )
                }
            }

            // 3) Favorite toggle; takes the play focus when there is no Play button.
            TvOutlinedButton(
                onClick = { vm.toggleFavorite() },
                modifier = if (target == null) Modifier.focusRequester(playFocus) else Modifier,
            ) {
                // The label follows isFav only, so it changes after toggleFavorite updates that
                // state, not at the moment of the click.
                Text(text = if (isFav.value) "★ Favorited" else "☆ Add to favorites")
            }

            // 4) Player picker, hidden for emby groups whose account has a TLS trust.
            val embyCapableProvider = run {
                // A null seriesKey gives a null group, which makes the whole check false.
                val g = seriesKey?.group
                // The check is true only when the group starts with "emby:" and trustFor returns
                // non-null for the stored account; any other group never hides the Player button
                // here.
                g != null && g.startsWith("emby:") &&
                    EmbyTls.trustFor(
                        embyStored.value,
                    ) != null
            }
            // All four conditions must hold. When any fails, no Player button is drawn, and this
            // row has no other way to set showPlayerDialog.
            if (graph.vlcRuntime.usable && vodVm != null && seriesKey != null && !embyCapableProvider) {
                TvOutlinedButton(
                    onClick = { showPlayerDialog.value = true },
                ) {
                    // vodVm and seriesKey are known to be non-null here because of the check
                    // above.
                    PlayerLabelContent(vodVm, seriesKey)
                }
            }
        }
    }
}
