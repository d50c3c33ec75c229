package com.solrivia.app.ui.recordings

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solrivia.app.data.recordings.DvrSchedule
import com.solrivia.app.data.recordings.RecordingManager
import com.solrivia.app.data.recordings.RecordingMeta
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A small label above a section of the DVR list. */
@Composable
internal fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = Color(0xFF8B93A1),
    )
}

/** A recording in progress: its live size grows as the stream is copied. */
@Composable
internal fun ActiveRow(
    active: RecordingManager.Active,
    focused: Boolean,
    isMobile: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    val meta by active.meta.collectAsState()
    val status by active.status.collectAsState()
    DvrRowFrame(focused, onClick, onLongClick) {
        RowTexts(
            title = meta.title,
            sub = listOf(meta.channelName, "● Recording", formatBytes(meta.bytes), status.name.lowercase())
                .filter { it.isNotBlank() }.joinToString("  ·  "),
            focused = focused,
        )
        if (isMobile) RowAction("Stop", focused)
    }
}

/** A scheduled recording that has not started yet. */
@Composable
internal fun UpcomingRow(
    schedule: DvrSchedule,
    focused: Boolean,
    isMobile: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    DvrRowFrame(focused, onClick, onLongClick) {
        RowTexts(
            title = schedule.title,
            sub = listOf(schedule.channel.name, dvrWhen(schedule.startMs, schedule.stopMs), "Scheduled")
                .filter { it.isNotBlank() }.joinToString("  ·  "),
            focused = focused,
        )
        if (isMobile) RowAction("Cancel", focused)
    }
}

/** A finished recording; [resumePositionSec] above zero marks one partly watched. */
@Composable
internal fun RecordingRow(
    meta: RecordingMeta,
    focused: Boolean,
    resumePositionSec: Long,
    isMobile: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    DvrRowFrame(focused, onClick, onLongClick) {
        RowTexts(
            title = meta.title,
            sub = listOf(
                meta.channelName,
                dvrWhen(meta.startedAt, meta.endedAt),
                formatBytes(meta.bytes),
                if (resumePositionSec > 0) "Partly watched" else "",
                meta.error,
            ).filter { it.isNotBlank() }.joinToString("  ·  "),
            focused = focused,
        )
        if (isMobile) RowAction("Delete", focused)
    }
}

@Composable
private fun DvrRowFrame(
    focused: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(8.dp))
            // The row answers taps only: focus stays on the screen, whose key handler acts on OK.
            // A focusable row would take focus on OK's key-down and then eat the next OK as a
            // click, so an open confirmation could never be confirmed.
            .focusProperties { canFocus = false }
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .background(if (focused) MaterialTheme.colorScheme.primary else Color(0x14FFFFFF))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
private fun RowScope.RowTexts(title: String, sub: String, focused: Boolean) {
    Column(modifier = Modifier.weight(1f)) {
        Text(
            title,
            color = if (focused) MaterialTheme.colorScheme.onPrimary else Color(0xFFE8EAED),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            sub,
            modifier = Modifier.padding(top = 2.dp),
            color = if (focused) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f) else Color(0xFF9AA1AC),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The mobile hint at the row's end; the tap on the row opens the matching confirmation. */
@Composable
private fun RowAction(label: String, focused: Boolean) {
    Text(
        label,
        modifier = Modifier.padding(start = 12.dp),
        color = if (focused) MaterialTheme.colorScheme.onPrimary else Color(0xFFC7CCD4),
        style = MaterialTheme.typography.labelMedium,
    )
}

private val dvrDate = SimpleDateFormat("EEE, MMM d · h:mm a", Locale.getDefault())

/** Start time and whole minutes; an unknown end (0 or before the start) shows the start alone. */
private fun dvrWhen(startMs: Long, endMs: Long): String = when {
    startMs <= 0L -> ""
    endMs <= startMs -> dvrDate.format(Date(startMs))
    else -> "${dvrDate.format(Date(startMs))} · ${(endMs - startMs) / 60_000} min"
}

/** Bytes in the largest unit that keeps the number at or above one; blank for an empty file. */
internal fun formatBytes(bytes: Long): String {
    if (bytes <= 0L) return ""
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) { value /= 1024; unit++ }
    return if (unit == 0) "$bytes B" else "%.1f %s".format(value, units[unit])
}
