package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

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
                    CatchupRowAction(index, channel, rows, vm, nav, accountKey)
                }
            } else null,
        )
    }
}
