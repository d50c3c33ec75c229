package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.ui.common.formatClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One programme row of the catch-up list; rows are tappable only on mobile. */
class CatchupItemContent(
    private val items: List<EpgProgram>,
    private val epgVisible: Boolean,
    private val vm: CatchupViewModel,
    private val isMobile: Boolean,
    private val channel: XtLiveStream,
    private val rows: List<EpgProgram>,
    private val nav: NavController,
    private val accountKey: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val program = items[index]
        ProgramRow(
            program,
            epgVisible = epgVisible,
            focused = index == vm.programFocus,
            onTap = if (isMobile) {
                // Keyed on every captured value and the index, so the action survives
                // recomposition and is rebuilt when any of them changes.
                remember(channel, rows, vm, nav, accountKey, index) {
                    PickProgramAction(index, channel, rows, vm, nav, accountKey)
                }
            } else null,
        )
    }
}

/** Start time of a row in the live player's catch-up panel: the clock without its AM/PM, which
 *  the stop time after the dash carries (formatClock). */
private val catchupItemClock = SimpleDateFormat("h:mm", Locale.getDefault())

// Item content of the live player's catch-up programme list: one CatchupRow per programme.
// It shares its name's role with the screen's class above, so it stands here under the panel's
// name.
internal class CatchupPanelItemContent(
    private val programs: List<EpgProgram>,
    private val focus: Int,
    private val tappable: Boolean,
    private val onPick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // This throws if index is outside programs, so the list's item count must equal
        // programs.size.
        val p = programs[index]
        val title = p.title
        // startMs and stopMs are epoch milliseconds. The start is formatted through
        // catchupItemClock and the stop through formatClock(), joined by an en dash.
        val whenL = catchupItemClock.format(Date(p.startMs)) + " – " + formatClock(p.stopMs)
        // Remembered click handler, recreated when onPick or the index changes, so a reused slot
        // never calls onPick with a stale index.
        val onClick = remember(onPick, index) { { onPick(index) } }
        // Only the row whose index equals focus is highlighted. A focus outside the list
        // highlights none.
        CatchupRow(title, whenL, index == focus, tappable, onClick)
    }
}
