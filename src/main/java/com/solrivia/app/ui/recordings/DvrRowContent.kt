/*
 * Renders one entry of the recordings list by matching the row's type and drawing a header,
 * active, upcoming or recording row. Every clickable row reads and writes the shared focus index,
 * so a tapped row becomes the focused one. Active and upcoming rows put themselves into the shared
 * confirm slot on click. Recordings start playback through the view model instead. On mobile, a
 * long-press on any clickable row fills the confirm slot.
 */
package com.solrivia.app.ui.recordings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

/**
 * Item content of the recordings list: renders the row at a given index according to its type.
 */
internal class DvrRowContent(
    private val items: List<DvrRow>,
    private val isMobile: Boolean,
    private val vm: DvrViewModel,
    private val nav: NavController,
    private val focus: MutableIntState,
    private val confirm: MutableState<DvrRow?>,
    private val resumePositions: State<Map<String, Long?>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index i must be valid for items. Headers get only a title and no click or focus
        // handling.
        when (val row = items[i]) {
            is DvrHeader -> SectionHeader(row.title)
            is DvrActive -> ActiveRow(
                active = row.active,
                focused = i == focus.intValue,
                isMobile = isMobile,
                onClick = {
                    focus.intValue = i
                    confirm.value = row
                },
                onLongClick = if (isMobile) {
                    {
                        focus.intValue = i
                        confirm.value = row
                    }
                } else {
                    // Off mobile, no long-click handler is passed, so an active row reaches the
                    // confirm slot only through onClick.
                    null
                },
            )
            is DvrUpcoming -> UpcomingRow(
                schedule = row.schedule,
                focused = i == focus.intValue,
                isMobile = isMobile,
                onClick = {
                    focus.intValue = i
                    confirm.value = row
                },
                onLongClick = if (isMobile) {
                    {
                        focus.intValue = i
                        confirm.value = row
                    }
                } else {
                    null
                },
            )
            is DvrItem -> {
                val meta = row.meta
                // The focus check compares against the shared index, so at most one row with that
                // index shows as focused.
                val focused = i == focus.intValue
                // Read from `resumePositions` (state) so a progress change makes this recomposable.
                val resume = vm.resumeKey(row.meta)?.let { resumePositions.value[it] } ?: 0L
                // Resume is 0 when resumeKey returns null, when the map has no entry for the key,
                // or when the entry is null. For example, a key mapped to null still gives 0L.
                RecordingRow(
                    meta = meta,
                    focused = focused,
                    resumePositionSec = resume,
                    isMobile = isMobile,
                    onClick = {
                        focus.intValue = i
                        vm.play(row.meta, nav)
                    },
                    onLongClick = if (isMobile) {
                        {
                            // On mobile, a long-press on a recording opens the confirm slot
                            // instead of playing. Elsewhere the handler is null, so a recording
                            // can only be played from its click.
                            focus.intValue = i
                            confirm.value = row
                        }
                    } else {
                        null
                    },
                )
            }
        }
    }
}
