/*
 * Draws the Episodes and Cast tab buttons as one lazy-list item. The current tab is passed in, and
 * clicks only call vm.setTab, so the highlight changes only when the caller builds a new item with
 * the updated tab. The selectedTabFocus requester is not attached to anything in this row. On
 * entry, focus goes wherever the caller has attached it.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

// -----------------------------------------------------------------------------
// Episodes / Cast tab buttons.
// -----------------------------------------------------------------------------

internal class SeriesTabsItem(
    private val selectedTabFocus: FocusRequester,
    private val tab: SeriesTab,
    private val episodesTabFocus: FocusRequester,
    private val vm: SeriesViewModel,
    private val showCast: Boolean,
    private val castTabFocus: FocusRequester,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) = scope.run {
        // onEnter runs when focus moves into the group from outside, so focus goes to the selected
        // tab rather than to the nearest button.
        Row(
            // The row is a focus group; entering it moves focus to the selected tab.
            modifier = Modifier.padding(bottom = 8.dp)
                .focusProperties { onEnter = { selectedTabFocus.requestFocus() } }
                .focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Episodes button is always shown, so the row is never empty.
            SeriesTabButton(
                label = "Episodes",
                selected = tab == SeriesTab.EPISODES,
                modifier = Modifier.focusRequester(episodesTabFocus),
                onClick = { vm.tab = SeriesTab.EPISODES },
            )
            // When showCast is false but tab is CAST, no button in the row shows as selected.
            if (showCast) {
                SeriesTabButton(
                    label = "Cast",
                    selected = tab == SeriesTab.CAST,
                    modifier = Modifier.focusRequester(castTabFocus),
                    onClick = { vm.tab = SeriesTab.CAST },
                )
            }
        }
    }
}
