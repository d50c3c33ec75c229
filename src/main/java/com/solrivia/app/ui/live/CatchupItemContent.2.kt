package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.solrivia.app.data.xtream.EpgProgram
import java.util.Date

// Item content of the catch-up programme list: one CatchupRow per programme.
internal class CatchupItemContent(
    private val programs: List<EpgProgram>,
    private val focus: Int,
    private val tappable: Boolean,
    private val onPick: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(lazyItemScope: LazyItemScope, index: Int, it: Composer, changed: Int) {
        var flags = changed
        if ((flags and 0x30) == 0) {
            // Record once whether the index changed (32) or not (16), so the checks below don't
            // ask the composer again.
            flags = flags or if (it.changed(index)) 32 else 16
        }
        // Skip only when the composer allows it and the flags mark the row as unchanged.
        if ((flags and 0x91) == 144 && it.skipping) {
            it.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(289328591, flags, -1, "com.solrivia.app.ui.live.CatchupPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LivePlayerScreen.kt:3217)")
            }
            // This throws if index is outside programs, so the list's item count must equal
            // programs.size.
            val p = programs[index]
            val title = p.title
            // startMs and stopMs are epoch milliseconds. The start is formatted through
            // catchupItemClock and the stop through clock(), joined by an en dash.
            val whenL = catchupItemClock.format(Date(p.startMs)) + " – " + clock(p.stopMs)
            // Remembered click handler, recreated when onPick or the index changes.
            it.startReplaceGroup(-612032957)
            // The index-changed bit forces a new handler, so a reused slot never calls onPick with
            // a stale index.
            val invalid = it.changed(onPick) or ((flags and 0x70) == 32)
            var onClick = it.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = { onPick(index) }
                it.updateRememberedValue(onClick)
            }
            it.endReplaceGroup()
            // Only the row whose index equals focus is highlighted. A focus outside the list
            // highlights none.
            CatchupRow(title, whenL, index == focus, tappable, onClick as () -> Unit, it, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
