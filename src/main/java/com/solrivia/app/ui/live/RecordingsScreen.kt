/*
 * Shows one account's recordings as a single list: upcoming scheduled recordings first, then
 * finished ones, each group under a header row. A single `focused` index into that flattened list
 * (`recAll`) drives D-pad movement, the highlighted row, the hint text and the delete or cancel
 * confirmation. The root Box consumes keys in a fixed order: while the confirmation is open it
 * takes every key, then long-press OK or ☰ opens the confirmation, then short OK plays and up or
 * down moves the focus. The model reloads on each later resume, and action errors clear themselves
 * after 3.5 s. On mobile, taps, buttons and a scrim replace the key handling.
 */
package com.solrivia.app.ui.live

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.solrivia.app.AppGraph
import com.solrivia.app.data.cloudtv.CtRecording
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.isLongPressEvent
import com.solrivia.app.ui.common.rememberOkLongPress
import com.solrivia.app.ui.mode.LocalIsMobile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun RecordingsScreen(graph: AppGraph, nav: NavController, accountKey: String) {
    // The key ties one view model instance to each `accountKey` within the current store owner.
    // The factory ignores `modelClass` and always builds `RecordingsViewModel`, hence the
    // unchecked cast.
    val model: RecordingsViewModel = viewModel(
        key = accountKey,
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                RecordingsViewModel(graph, accountKey) as T
        },
    )
    // Phones / tablets are touch-driven; Android TV uses the D-pad.
    val isMobile = LocalIsMobile.current
    // `remember` below rebuilds `recAll` only when either list stops being equal to its previous
    // value.
    val scheduledRecs = model.scheduled
    val recordedItems = model.items
    // Scheduled (upcoming) first, then Recorded, each under a labelled header.
    val recAll: List<RecDisplay> = remember(scheduledRecs, recordedItems) {
        // For example, 2 scheduled and 3 recorded give [Scheduled header, S1, S2, Recorded header,
        // R1, R2, R3] at indexes 0 to 6. An empty group adds no header, and two empty groups give
        // an empty list.
        buildList {
            if (scheduledRecs.isNotEmpty()) {
                add(RecHeader("Scheduled"))
                scheduledRecs.forEach { add(RecItem(it, scheduled = true)) }
            }
            if (recordedItems.isNotEmpty()) {
                add(RecHeader("Recorded"))
                recordedItems.forEach { add(RecItem(it, scheduled = false)) }
            }
        }
    }
    // D-pad focus over the SELECTABLE rows only (headers are skipped: ↑/↓ hops
    // from one recording to the next so you never land on "Scheduled" /
    // "Recorded").
    var focused by remember { mutableIntStateOf(0) }
    // Delete confirmation, shown on long-press OK / ☰.
    var confirmDelete by remember { mutableStateOf(false) }

    // Move focus by delta (+1 / -1) to the next recording row; stays put at the ends.
    fun moveFocus(delta: Int) {
        // Steps past header rows until it reaches a RecItem. It returns without moving if it runs
        // off either end. For example, from index 2 with +1 it tries 3 (a header) and settles on
        // 4. From index 1 with -1 it tries 0 (a header), then -1, and stays at 1.
        var i = focused
        do {
            i += delta
            if (i < 0 || i >= recAll.size) return
        } while (recAll[i] !is RecItem)
        focused = i
    }

    // Reload the lists whenever this screen is resumed, skipping the first
    // ON_RESUME and any resume while a load is already running.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // A lifecycle replays ON_RESUME to an observer added while the owner is already resumed.
        // The flag drops that first event, so the screen does not reload at the moment it is first
        // shown.
        var skipFirst = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The `loading` check keeps a resume from starting a second load while one is
                // still running.
                if (skipFirst) skipFirst = false else if (!model.loading) model.load()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Also runs when `lifecycleOwner` changes, so only one observer is ever registered.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Keep the initial focus on a selectable row (skip the leading "Scheduled"
    // header when there are upcoming recordings).
    LaunchedEffect(recAll) {
        // After the list changes, focus moves off a header or past the end onto the first
        // recording. With 2 scheduled items, index 0 is a header, so focus becomes 1. An empty
        // list gives -1, which is clamped to 0. A focus that still points at some RecItem is kept,
        // even if that is now a different recording.
        if (recAll.getOrNull(focused) !is RecItem) {
            focused = recAll.indexOfFirst { it is RecItem }.coerceAtLeast(0)
        }
    }

    // The action error is shown as an auto-dismissing toast.
    val actionError = model.actionError
    // Keyed on the message, so a new error cancels the running timer and starts a fresh 3500 ms
    // wait. A null message does nothing.
    LaunchedEffect(actionError) {
        if (model.actionError != null) {
            delay(3500)
            model.clearActionError()
        }
    }

    // Null when the focus sits on a header or the list is empty. Every play, delete and label path
    // checks for this.
    val sel = recAll.getOrNull(focused) as? RecItem
    val focusRequester = remember { FocusRequester() }
    val longPress = rememberOkLongPress()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0E1116))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                val native = event.nativeKeyEvent
                // Both centre and Enter count as OK, for remotes and keyboards alike.
                val isOk = native.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || native.keyCode == KeyEvent.KEYCODE_ENTER
                // While the confirmation is open, every key is consumed, so focus cannot move and
                // nothing plays. Back is consumed here as well, so it closes the card instead of
                // leaving the screen. Only the key release acts.
                if (confirmDelete) {
                    // OK confirms, Back keeps the recording.
                    if (native.action == KeyEvent.ACTION_UP) {
                        if (isOk) {
                            // Focus is not moved here. Once the model publishes the shorter list,
                            // the LaunchedEffect on `recAll` moves focus if it now lands on a
                            // header.
                            if (sel != null) model.delete(sel.rec)
                            confirmDelete = false
                        } else if (native.keyCode == KeyEvent.KEYCODE_BACK) {
                            confirmDelete = false
                        }
                    }
                    return@onKeyEvent true
                }
                // Long-press OK or ☰ on a recording opens the delete / cancel confirmation.
                if ((isOk && longPress.isLongPressEvent(event)) ||
                    (native.keyCode == KeyEvent.KEYCODE_MENU && native.action == KeyEvent.ACTION_UP)
                ) {
                    // With nothing selected the key is still consumed, so ☰ or a long press does
                    // nothing.
                    if (sel != null) confirmDelete = true
                    return@onKeyEvent true
                }
                // OK acts on release, while up and down act on ACTION_DOWN, so a held key repeats
                // through the rows. Unhandled keys, Back among them, return false and pass on.
                when (native.keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        // Short OK plays the recording (nothing to play for a scheduled one).
                        if (native.action == KeyEvent.ACTION_UP && sel != null && !sel.scheduled) {
                            // Scheduled rows have nothing to play yet, so OK on them does nothing.
                            model.play(sel.rec, nav)
                        }
                        true
                    }
                    // Move between the selectable rows only (skip section headers).
                    KeyEvent.KEYCODE_DPAD_DOWN -> { if (native.action == KeyEvent.ACTION_DOWN) moveFocus(+1); true }
                    KeyEvent.KEYCODE_DPAD_UP -> { if (native.action == KeyEvent.ACTION_DOWN) moveFocus(-1); true }
                    else -> false
                }
            },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 40.dp, top = 24.dp, end = 40.dp),
        ) {
            Text("Recordings", style = MaterialTheme.typography.headlineSmall, color = Color.White)
            // Storage summary: used / total, followed by the recorded and
            // scheduled counts.
            val summary = buildString {
                // The storage part appears only when a total is known (greater than 0). For
                // example, 12.46 used of 50 with 4 recorded and 2 scheduled reads "12.5 of 50 hrs
                // used · 4 recorded · 2 scheduled". A separator is added only after text that is
                // already there.
                if (model.storageTotal > 0) append("%.1f of %.0f hrs used".format(model.storageUsed, model.storageTotal))
                if (model.items.isNotEmpty()) {
                    if (isNotEmpty()) append(" · ")
                    append("${model.items.size} recorded")
                }
                if (model.scheduled.isNotEmpty()) {
                    if (isNotEmpty()) append(" · ")
                    append("${model.scheduled.size} scheduled")
                }
            }
            if (summary.isNotEmpty()) {
                Text(summary, modifier = Modifier.padding(top = 4.dp), color = Color(0xFF9AA1AC), style = MaterialTheme.typography.bodyMedium)
            }
            when {
                // Loading wins over an error, and an error wins over the list. The summary above
                // stays visible in every state.
                model.loading ->
                    Text("Loading recordings…", modifier = Modifier.padding(top = 24.dp), color = Color(0xFFC7CCD4), style = MaterialTheme.typography.bodyMedium)
                model.error != null ->
                    Text(model.error!!, modifier = Modifier.padding(top = 24.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                recAll.isNotEmpty() -> {
                    // `focused` indexes `recAll`, headers included. That is the same index
                    // `itemsIndexed` gives the LazyColumn, so it can scroll straight to it.
                    val listState = rememberLazyListState()
                    // Keep the focused (selectable) row in view as you move.
                    LaunchedEffect(focused) { listState.animateScrollToItem(focused) }
                    LazyColumn(modifier = Modifier.padding(top = 16.dp), state = listState) {
                        itemsIndexed(recAll) { i, row ->
                            when (row) {
                                is RecHeader -> SectionHeader(row.title)
                                is RecItem -> RecordingRow(
                                    recording = row.rec,
                                    focused = i == focused,
                                    scheduled = row.scheduled,
                                    // Rows are tappable on phone / tablet only.
                                    clickable = isMobile,
                                    onClick = { if (!row.scheduled) model.play(row.rec, nav) },
                                    // Delete / cancel button on mobile; it opens the
                                    // confirmation for this row.
                                    onDelete = if (isMobile && model.canManage) {
                                        {
                                            // Focusing the tapped row makes it `sel`, so the
                                            // confirmation card and its delete act on this
                                            // recording.
                                            focused = i
                                            confirmDelete = true
                                        }
                                    } else {
                                        null
                                    },
                                )
                            }
                        }
                    }
                }
                else ->
                    Text(
                        "No recordings yet. Open Live TV, press ☰ (or hold OK) on a program, and choose Record.",
                        modifier = Modifier.padding(top = 24.dp),
                        color = Color(0xFFC7CCD4),
                        style = MaterialTheme.typography.bodyMedium,
                    )
            }
        }
        // The hint is hidden while loading and when there is nothing to act on.
        if (!model.loading && recAll.isNotEmpty()) {
            // Hint text is platform-adjusted: taps on mobile, OK / ☰ on TV.
            val hint = if (isMobile) {
                if (model.canManage) "Tap to play · Delete to remove" else "Tap a recording to play"
            } else {
                // On TV the wording follows the focused row: cancel for a scheduled one, delete
                // for a recorded one.
                if (sel?.scheduled == true) "Hold OK / ☰ to cancel" else "OK to play   ·   Hold OK / ☰ to delete"
            }
            Text(
                hint,
                modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
                color = Color(0xFF8B93A1),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Mobile-only scrim so a tap anywhere off the dialog dismisses it (and
        // swallows the tap). Draws under the inline dialog.
        if (confirmDelete && isMobile) {
            // A null indication stops the scrim from showing a ripple. Because it is drawn before
            // the card, the card stays on top and receives its own taps.
            val noRipple = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable(interactionSource = noRipple, indication = null) { confirmDelete = false },
            )
        }
        // Shown on both platforms, and drawn after the scrim so it sits above it.
        if (confirmDelete) {
            // Inline confirmation card: buttons on mobile, OK / Back hints on TV.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xF01A1E25))
                    .padding(24.dp),
            ) {
                Text(
                    if (sel?.scheduled == true) "Cancel scheduled recording?" else "Delete recording?",
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                )
                // Uses the channel name when the program name is blank, and an empty string when
                // nothing is selected.
                val recName = sel?.rec?.let { r -> r.programName.ifBlank { r.channelName } } ?: ""
                Text(recName, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFC7CCD4), style = MaterialTheme.typography.bodyMedium)
                if (isMobile) {
                    Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        TvOutlinedButton(onClick = { confirmDelete = false }) { Text("Cancel") }
                        // `sel is RecItem` is simply a null check, since `sel` is already typed as
                        // RecItem or null. The card closes whether or not a delete ran.
                        TvButton(onClick = { if (sel is RecItem) model.delete(sel.rec); confirmDelete = false }) {
                            Text(if (sel?.scheduled == true) "Cancel recording" else "Delete")
                        }
                    }
                } else {
                    Text(
                        "OK to confirm · Back to keep",
                        modifier = Modifier.padding(top = 12.dp),
                        color = Color(0xFF8B93A1),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // Error toast (auto-clears), anchored at the bottom of the screen.
        model.actionError?.let { message ->
            Text(
                message,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xE6101318))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // On mobile, system Back dismisses the confirmation.
    BackHandler(enabled = isMobile && confirmDelete) { confirmDelete = false }

    // Runs once on first composition, so key events reach the Box without the user first moving
    // focus there.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

/** A small label above a section of the flattened list. */
@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = Color(0xFF8B93A1),
    )
}

/**
 * Draws one recording with its channel icon, title and subtitle. The focused row gets the primary
 * colour. The row takes taps only when `clickable` is true, and shows a Delete or Cancel button
 * only when `onDelete` is not null.
 */
@Composable
private fun RecordingRow(
    recording: CtRecording,
    focused: Boolean,
    scheduled: Boolean,
    clickable: Boolean,
    onClick: () -> Unit,
    // Optional delete / cancel button; null hides it.
    onDelete: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(8.dp))
            .then(if (clickable) Modifier.clickable { onClick() } else Modifier)
            .background(if (focused) MaterialTheme.colorScheme.primary else Color(0x14FFFFFF))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no icon URL, the text starts at the row's left padding.
        if (recording.channelIcon.isNotBlank()) {
            AsyncImage(
                model = recording.channelIcon,
                contentDescription = null,
                modifier = Modifier.size(40.dp).padding(end = 12.dp),
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            // The title falls back to the channel name when the program name is blank, the same
            // rule the confirmation card uses.
            Text(
                recording.programName.ifBlank { recording.channelName },
                color = if (focused) MaterialTheme.colorScheme.onPrimary else Color(0xFFE8EAED),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For example, channel "News" with a scheduled 90-minute slot gives "News  ·  <start>
            // · 90 min  ·  ● Scheduled". A blank channel name drops its part and its separator.
            val sub = buildString {
                if (recording.channelName.isNotBlank()) append(recording.channelName).append("  ·  ")
                append(recWhen(recording.utStart, recording.utEnd))
                if (scheduled) append("  ·  ● Scheduled")
            }
            Text(
                sub,
                modifier = Modifier.padding(top = 2.dp),
                color = if (focused) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.85f) else Color(0xFF9AA1AC),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (onDelete != null) {
            // The button's label matches the row: Cancel for a scheduled recording, Delete for a
            // recorded one.
            TvOutlinedButton(onClick = onDelete) {
                Text(if (scheduled) "Cancel" else "Delete")
            }
        }
    }
}

/**
 * One formatter is shared by every row. Its locale is read once, when it is created, and it
 * formats in the default time zone.
 */
private val recDate = SimpleDateFormat("EEE, MMM d · h:mm a", Locale.getDefault())
/**
 * Start and end are taken as epoch seconds, so the start is multiplied by 1000 for Date. Duration
 * is whole minutes by integer division: 5400 s gives 90 min, 59 s gives 0 min, and an end before
 * the start is clamped to 0 min.
 */
private fun recWhen(utStart: Long, utEnd: Long): String =
    "${recDate.format(Date(utStart * 1000L))} · ${((utEnd - utStart) / 60).coerceAtLeast(0)} min"
