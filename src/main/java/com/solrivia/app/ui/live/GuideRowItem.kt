package com.solrivia.app.ui.live

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

/** The programmes of [epg] still running at or after [windowStart], in start order. */
internal fun futurePrograms(epg: List<EpgProgram>?, windowStart: Long): List<EpgProgram> =
    epg.orEmpty().filter { it.stopMs > windowStart }.sortedBy { it.startMs }

/**
 * One channel's guide cells from [windowStart] on: each programme on the time axis, its end cut
 * at the next programme's start so overlapping listings never draw over each other.
 */
internal fun guideCells(epg: List<EpgProgram>?, windowStart: Long): List<GuideCell> {
    val progs = futurePrograms(epg, windowStart)
    return progs.mapIndexedNotNull { i, p ->
        val stop = progs.getOrNull(i + 1)?.startMs?.coerceAtMost(p.stopMs) ?: p.stopMs
        if (stop > p.startMs) GuideCell(p, p.startMs, stop) else null
    }
}

/**
 * The column of [cells] under time [t]: the cell running then, else the first one starting after
 * it, else the last cell; 0 for an empty row.
 */
internal fun cellAt(cells: List<GuideCell>, t: Long): Int {
    if (cells.isEmpty()) return 0
    val running = cells.indexOfFirst { t >= it.startMs && t < it.stopMs }
    if (running >= 0) return running
    val next = cells.indexOfFirst { it.startMs > t }
    return if (next >= 0) next else cells.lastIndex
}

/**
 * One channel row of the TV guide grid: the channel column ([channelCol] px wide, with its
 * number, name and marks) and the programme cells laid on the time axis from [viewStart]
 * ([pxPerMin] px per minute, [windowMin] minutes shown). [col] is the focused cell (-1: none);
 * a locked channel masks its titles. Rows answer taps on mobile: a tap tunes, a long tap opens
 * the row's menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GuideRowItem(
    channel: XtLiveStream,
    cells: List<GuideCell>,
    epgTried: Boolean,
    epgLoading: Boolean,
    viewStart: Long,
    selectedRow: Boolean,
    movingRow: Boolean,
    col: Int,
    playing: Boolean,
    favorite: Boolean,
    isLocked: Boolean,
    isLockedAndMasked: Boolean,
    showCatchup: Boolean,
    isRecording: Boolean,
    scheduledStarts: Set<Long>,
    now: Long,
    channelCol: Float,
    pxPerMin: Float,
    windowMin: Int,
    isMobile: Boolean,
    onTuneReady: () -> Unit,
    onMenu: () -> Unit,
) {
    val density = LocalDensity.current
    val rowBg = when {
        movingRow -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.35f)
        selectedRow -> Color.White.copy(alpha = 0.10f)
        else -> Color.Transparent
    }
    val base = Modifier.fillMaxWidth().height(52.dp).background(rowBg)
    Row(if (isMobile) base.combinedClickable(onClick = onTuneReady, onLongClick = onMenu) else base) {
        val marks = buildString {
            if (playing) append("▶ ")
            if (isRecording) append("● ")
            if (favorite) append("★ ")
            if (isLocked) append("🔒 ")
        }
        Box(
            Modifier.width(with(density) { channelCol.toDp() }).fillMaxHeight().padding(horizontal = 8.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                marks + (if (channel.num > 0) "${channel.num}  " else "") + channel.name + (if (showCatchup) " ⟲" else ""),
                color = Color.White,
                fontWeight = if (playing) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Box(Modifier.fillMaxWidth().fillMaxHeight().clipToBounds()) {
            val visible = cells.withIndex().filter { (_, c) ->
                c.stopMs > viewStart && c.startMs < viewStart + windowMin * 60_000L
            }
            if (visible.isEmpty()) {
                Text(
                    when {
                        !epgTried || epgLoading -> "Loading guide…"
                        else -> "No programme information"
                    },
                    color = Color.White.copy(alpha = 0.5f),
                    modifier = Modifier.align(Alignment.CenterStart).padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            for ((i, cell) in visible) {
                // Cells that began before the view are cut at its left edge.
                val startMin = ((cell.startMs.coerceAtLeast(viewStart) - viewStart) / 60_000f)
                val lenMin = (cell.stopMs - cell.startMs.coerceAtLeast(viewStart)) / 60_000f
                val focused = i == col
                val onAir = now >= cell.startMs && now < cell.stopMs
                val scheduled = cell.program.startMs in scheduledStarts
                Box(
                    Modifier
                        .offset(x = with(density) { (startMin * pxPerMin).toDp() })
                        .width(with(density) { (lenMin * pxPerMin).toDp() })
                        .fillMaxHeight()
                        .padding(1.dp)
                        .background(
                            when {
                                focused -> MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                                onAir -> Color.White.copy(alpha = 0.16f)
                                else -> Color.White.copy(alpha = 0.07f)
                            },
                        )
                        .then(if (focused) Modifier.border(1.dp, Color.White) else Modifier)
                        .padding(horizontal = 6.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        (if (scheduled) "● " else "") + (if (isLockedAndMasked) "Locked" else cell.program.title),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
