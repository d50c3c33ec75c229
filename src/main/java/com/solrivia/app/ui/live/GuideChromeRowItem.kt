/*
 * Renders one channel row of the guide grid. It reads the channel's EPG from the view model and
 * keeps it refreshed while the row is composed. It then passes GuideRowItem the timeline cells,
 * the selection, playback, favorite, lock, catchup and recording flags, and the set of scheduled
 * program starts. Taps and menu presses report the row index back through onRowTune and onRowMenu.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.solrivia.app.data.xtream.XtLiveStream

internal class GuideChromeRowItem(
    private val channels: List<XtLiveStream>,
    private val vm: LivePlayerViewModel,
    private val windowStart: Long,
    private val viewStart: Long,
    private val guideRow: Int,
    private val movingRow: Int?,
    private val guideCol: Int,
    private val now: Long,
    private val channelCol: Float,
    private val pxPerMin: Float,
    private val windowMin: Int,
    private val isMobile: Boolean,
    private val onRowTune: (Int) -> Unit,
    private val onRowMenu: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val ch = channels[idx]
        val epg = vm.guideEpg[ch.streamId]
        val progs = futurePrograms(epg, windowStart)
        val triedEpg = vm.guideEpgTried(ch.streamId)
        // Keyed on streamId, so each channel gets its own refresh loop, cancelled when the row
        // leaves composition or a different channel lands at this index.
        LaunchedEffect(ch.streamId) { guideChromeEpgRefresh(vm, ch) }
        // Joins the starts of window programs the view model marks as scheduled with the DVR's
        // scheduled starts; the per-program check is skipped when scheduledByChannel is empty.
        val scheduledStarts: Set<Long> =
            (if (vm.scheduledByChannel.isEmpty()) emptySet()
            else progs.filter { vm.isProgramScheduled(ch.streamId, it) }
                .map { it.startMs }.toSet()) + vm.dvrScheduledStarts(ch.streamId)
        val cells = guideCells(vm.guideEpg[ch.streamId], windowStart)
        // Loading shows only when an extra EPG source exists and is not ready yet.
        val epgLoading = vm.hasExtraEpg && !vm.extraEpgReady
        GuideRowItem(
            channel = ch,
            cells = cells,
            epgTried = triedEpg,
            epgLoading = epgLoading,
            viewStart = viewStart,
            selectedRow = idx == guideRow,
            movingRow = movingRow != null && idx == movingRow,
            col = if (idx == guideRow) guideCol else -1,
            playing = vm.playingChannel?.streamId == ch.streamId,
            favorite = vm.isFavorite(ch.streamId),
            isLocked = vm.isLocked(ch),
            isLockedAndMasked = vm.isLockedAndMasked(ch),
            showCatchup = vm.hasCatchup(ch) && !vm.isLockedAndMasked(ch),
            isRecording = ch.streamId in vm.recordingIds,
            scheduledStarts = scheduledStarts,
            now = now,
            channelCol = channelCol,
            pxPerMin = pxPerMin,
            windowMin = windowMin,
            isMobile = isMobile,
            onTuneReady = { onRowTune(idx) },
            onMenu = { onRowMenu(idx) },
        )
    }
}
