/*
 * Builds the DVR screen from three sources: running recordings from the recorder's active flow,
 * schedules from the scheduler's flow and finished files from the view model's items. Scheduled
 * and recorded rows form a remembered list, and dvrDisplay puts the running rows in front of it on
 * every composition. That display list is the single index space shared by the focus index, the
 * key handler, the lazy list and the confirmation overlay. Effects keep that index on a selectable
 * row, rescan storage when a recording ends or the screen resumes, and clear action errors after a
 * delay. The Box holds key focus, so on TV every action goes through its key handler rather than
 * through the rows.
 */
package com.solrivia.app.ui.recordings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.recordings.DvrScheduleStatus
import com.solrivia.app.data.recordings.RecordingManager
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.rememberOkLongPress
import com.solrivia.app.ui.mode.LocalIsMobile
import kotlinx.coroutines.delay

/**
 * The local/SMB DVR: recordings running now, scheduled ones not started yet and the finished
 * files on the recording storage. OK plays a recording; on a running or scheduled row it asks to
 * stop or cancel; held OK or ☰ asks to delete / stop / cancel the focused row.
 */
@Composable
fun DvrScreen(graph: AppGraph, nav: NavController) {
    // viewModel returns the instance already held by the current owner, so the factory runs only
    // when none exists, and recompositions keep the same loaded items.
    val vm: DvrViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = DvrViewModel(graph) as T
        },
    )
    val isMobile = LocalIsMobile.current
    val activeState = graph.recorder.active.collectAsState()
    // The initial empty list covers the time before the scheduler's flow first emits, so the
    // Scheduled section starts hidden.
    val schedules by graph.dvrScheduler.schedules.collectAsState(initial = emptyList())
    val recorded = vm.items
    // Only schedules still waiting to start are upcoming; a started one shows as running.
    val rows: List<DvrRow> = remember(schedules, recorded) {
        // With 2 waiting schedules and 3 files this yields [Scheduled header, U, U, Recorded
        // header, R, R, R], 7 rows. An empty section adds no header.
        buildList {
            val upcoming = schedules.filter { it.status == DvrScheduleStatus.SCHEDULED }
            if (upcoming.isNotEmpty()) {
                add(DvrHeader("Scheduled"))
                upcoming.forEach { add(DvrUpcoming(it)) }
            }
            if (recorded.isNotEmpty()) {
                add(DvrHeader("Recorded"))
                recorded.forEach { add(DvrItem(it)) }
            }
        }
    }
    // Running recordings come from the recorder's state on every composition rather than from the
    // remembered rows, so starting or ending one never rebuilds that list.
    val showActive = activeState.value.isNotEmpty()
    // With one running recording, the 7-row example above becomes 9 entries: "Recording now", the
    // running row, then the 7 rows. Every later index moves down by 2.
    val display = dvrDisplay(rows, showActive, activeState.value)
    // An index into display, not into rows; it starts at 0, which is often a header until the
    // effect below moves it.
    val focusState = remember { mutableIntStateOf(0) }
    val confirmState = remember { mutableStateOf<Confirm?>(null) }

    // Focus stays on a selectable row when the list changes under it.
    LaunchedEffect(display) {
        // A focus past the end (getOrNull gives null) or on a header jumps to the first real row.
        // Example: focus 0 on a "Scheduled" header moves to 1. With no real row, indexOfFirst
        // gives -1 and coerceAtLeast makes it 0.
        if (display.getOrNull(focusState.intValue).let { it == null || it is DvrHeader }) {
            focusState.intValue = display.indexOfFirst { it !is DvrHeader }.coerceAtLeast(0)
        }
    }

    // A recording that ends, stopped here or on its own, leaves the running list: scan again so
    // it shows under Recorded.
    val runningIds = activeState.value.map { it.id }
    // Seeded with the ids present at first composition, so a screen opened during a recording does
    // not rescan at once.
    val lastRunningIds = remember { mutableStateOf(runningIds) }
    LaunchedEffect(runningIds) {
        // A rescan runs only when an id from the last pass is gone. [a, b] becoming [b] loads; [a,
        // b] becoming [a, b, c] does not, because a new start creates no finished file yet.
        if (!runningIds.containsAll(lastRunningIds.value)) vm.load()
        lastRunningIds.value = runningIds
    }

    // Rescan when the screen comes back (e.g. from the player or Settings), not on its first
    // resume. The flag is saved with the screen, as the effect starts over on return.
    val lifecycleOwner = LocalLifecycleOwner.current
    val skipFirst = rememberSaveable { mutableStateOf(true) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // An observer added to a lifecycle that is already resumed gets ON_RESUME right
                // away. That first call only clears the flag, and every later resume reloads.
                if (skipFirst.value) skipFirst.value = false else vm.load()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is added here and handed, with its owner, to the object this effect
        // returns.
        DvrObserverDisposable(lifecycleOwner, observer)
    }

    // The action error is shown as a toast that clears itself.
    val actionError = vm.actionError
    // The effect is keyed on the message, so a new error restarts the 3.5 s timer, and an error
    // cleared earlier cancels the pending clear.
    LaunchedEffect(actionError) {
        if (actionError != null) {
            delay(3500)
            vm.clearActionError()
        }
    }

    // Null when the index is out of range or on a header. Both the hint text and the key handler
    // treat null as nothing to act on.
    val focused = display.getOrNull(focusState.intValue)?.takeUnless { it is DvrHeader }
    // The helper that holds OK's long-press state is remembered here and passed to the key
    // handler.
    val okLongPress = rememberOkLongPress()
    val focusRequester = remember { FocusRequester() }
    val confirm = confirmState.value

    // This Box is the only focus target. Rows refuse focus, so D-pad and OK keys reach the handler
    // here, which gets the same display and focus state the list uses.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0E1116))
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent(DvrKeyHandler(okLongPress, nav, focused, vm, confirmState, activeState, display, focusState)),
    ) {
        // The header and the list sit in this column, and the hint, confirmation and toast overlay
        // it inside the Box.
        Column(modifier = Modifier.fillMaxSize().padding(start = 40.dp, top = 24.dp, end = 40.dp)) {
            Text("Recordings", style = MaterialTheme.typography.headlineSmall, color = Color.White)
            // A negative free-byte count is left out of the summary. Zero free makes formatBytes
            // return blank, so ifBlank shows "0 B". 1,610,612,736 free bytes reads "1.5 GB free".
            val summary = listOf(
                vm.storageLabel,
                if (vm.freeBytes >= 0) "${formatBytes(vm.freeBytes).ifBlank { "0 B" }} free" else "",
                if (recorded.isNotEmpty()) "${recorded.size} recorded · ${formatBytes(vm.totalBytes)}" else "",
            ).filter { it.isNotBlank() }.joinToString(" · ")
            // The summary line appears only when some part is known.
            if (summary.isNotEmpty()) {
                Text(summary, modifier = Modifier.padding(top = 4.dp), color = Color(0xFF9AA1AC), style = MaterialTheme.typography.bodyMedium)
            }
            // A storage error still leaves running and scheduled recordings listed below it.
            vm.error?.let {
                Text(it, modifier = Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            when {
                // Branch order matters: any row, even a running one before storage loads, shows
                // the list. An empty display shows the loading text until the first load, then the
                // empty hint only when there is no error.
                display.isNotEmpty() -> {
                    val listState = rememberLazyListState()
                    // Keyed on the index, so each D-pad move scrolls that item into view. This
                    // works because the list's item positions are the display positions.
                    LaunchedEffect(focusState.intValue) { listState.animateScrollToItem(focusState.intValue) }
                    // Gets the same rows, showActive flag and state holders that built display, so
                    // the items line up with the focus index.
                    val content = DvrScreenLazyContent(rows, showActive, vm, nav, focusState, confirmState, activeState)
                    LazyColumn(modifier = Modifier.padding(top = 16.dp), state = listState) { content(this) }
                }
                // Once loaded with an error and nothing to list, no branch matches and only the
                // error text shows.
                !vm.hasLoaded ->
                    Text("Loading recordings…", modifier = Modifier.padding(top = 24.dp), color = Color(0xFFC7CCD4), style = MaterialTheme.typography.bodyMedium)
                vm.error == null ->
                    Text(
                        "No recordings yet. Open Live TV, press ☰ (or hold OK) on a program, and choose Record.",
                        modifier = Modifier.padding(top = 24.dp),
                        color = Color(0xFFC7CCD4),
                        style = MaterialTheme.typography.bodyMedium,
                    )
            }
        }
        // Phones get no key hint. Their rows show their own action label instead.
        if (display.isNotEmpty() && !isMobile) {
            // The hint follows the focused row's type. A null focus falls to else and shows an
            // empty string.
            val hint = when (focused) {
                is DvrItem -> "OK to play   ·   Hold OK / ☰ to delete"
                is DvrActive -> "OK / ☰ to stop"
                is DvrUpcoming -> "OK / ☰ to cancel"
                else -> ""
            }
            Text(
                hint,
                modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
                color = Color(0xFF8B93A1),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The overlay sits over the list, which stays visible behind it. On TV it is confirmed or
        // kept through the key handler.
        if (confirm != null) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xF01A1E25))
                    .padding(24.dp),
            ) {
                Text(
                    when (confirm.kind) {
                        ConfirmKind.STOP -> "Stop recording?"
                        ConfirmKind.DELETE -> "Delete recording?"
                        ConfirmKind.CANCEL -> "Cancel scheduled recording?"
                    },
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                )
                // The title stored in the Confirm when it was opened, so it still shows if the row
                // has since left the list.
                Text(confirm.title, modifier = Modifier.padding(top = 6.dp), color = Color(0xFFC7CCD4), style = MaterialTheme.typography.bodyMedium)
                if (isMobile) {
                    Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TvOutlinedButton(onClick = { writeConfirm(confirmState, null) }) { Text("Keep") }
                        // runConfirmed looks up the target again before acting, and the dialog
                        // closes whether or not anything was found.
                        TvButton(onClick = { runConfirmed(vm, activeState, confirm); writeConfirm(confirmState, null) }) {
                            Text(
                                when (confirm.kind) {
                                    ConfirmKind.STOP -> "Stop"
                                    ConfirmKind.DELETE -> "Delete"
                                    ConfirmKind.CANCEL -> "Cancel recording"
                                },
                            )
                        }
                    }
                } else {
                    // TV shows this key hint instead of buttons. The Box keeps focus while the
                    // dialog is open.
                    Text(
                        "OK to confirm · Back to keep",
                        modifier = Modifier.padding(top = 12.dp),
                        color = Color(0xFF8B93A1),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // Drawn last in the Box, so the toast sits above the confirmation overlay.
        actionError?.let { message ->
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

    // On mobile, system Back closes an open confirmation first.
    BackHandler(enabled = isMobile && confirm != null) { writeConfirm(confirmState, null) }

    // Runs once after the first composition, when the requester is attached to the Box. Without
    // it, keys would not reach the handler until something focused the screen.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

/**
 * The rows as shown: when [showActive], the running recordings lead under their own header,
 * then [rows] (scheduled and recorded). The key handler and the list use the same positions.
 */
internal fun dvrDisplay(
    rows: List<DvrRow>,
    showActive: Boolean,
    active: List<RecordingManager.Active>,
): List<DvrRow> = if (!showActive || active.isEmpty()) rows else buildList {
    // Example: two running recordings give "Recording now", the two running rows, then rows, so
    // the first scheduled or recorded entry sits at index 3.
    add(DvrHeader("Recording now"))
    active.forEach { add(DvrActive(it)) }
    addAll(rows)
}

/** A stable list key per row, so rows keep their state as the list above them changes. */
private fun dvrRowKey(index: Int, row: DvrRow): Any = when (row) {
    is DvrHeader -> "h:${row.title}"
    is DvrActive -> "a:${row.active.id}"
    is DvrUpcoming -> "u:${row.schedule.id}"
    is DvrItem -> "r:${row.meta.fileName}"
}

/**
 * The DVR list's items. The running recordings are read from [activeState] here, when the list
 * content is built, so a recording that starts or ends updates the list.
 */
internal fun dvrScreenContent(
    rows: List<DvrRow>,
    showActive: Boolean,
    vm: DvrViewModel,
    nav: NavController,
    focusState: MutableIntState,
    confirmState: MutableState<Confirm?>,
    activeState: State<List<RecordingManager.Active>>,
    scope: LazyListScope,
) {
    // Built with the same call the screen uses, so item i here is display[i] in the key handler.
    val display = dvrDisplay(rows, showActive, activeState.value)
    // The item count comes from display, so the running rows count as items too.
    scope.items(
        count = display.size,
        key = DvrItemKeyFunction(::dvrRowKey, display),
        contentType = DvrItemContentType(display),
    ) { i ->
        val isMobile = LocalIsMobile.current
        // The highlight compares positions, so after a list change it follows whatever row now
        // sits at the focus index.
        val focused = i == focusState.intValue
        // Running and scheduled rows ask before acting; recordings play on tap and ask only
        // through a long press on mobile.
        when (val row = display[i]) {
            is DvrHeader -> SectionHeader(row.title)
            is DvrActive -> ActiveRow(
                active = row.active,
                focused = focused,
                isMobile = isMobile,
                onClick = DvrFocusAskAction1(i, row, focusState, confirmState),
                onLongClick = if (isMobile) DvrFocusAskAction2(i, row, focusState, confirmState) else null,
            )
            is DvrUpcoming -> UpcomingRow(
                schedule = row.schedule,
                focused = focused,
                isMobile = isMobile,
                onClick = DvrFocusAskAction3(i, row, focusState, confirmState),
                onLongClick = if (isMobile) DvrFocusAskAction4(i, row, focusState, confirmState) else null,
            )
            is DvrItem -> RecordingRow(
                meta = row.meta,
                focused = focused,
                resumePositionSec = 0L,
                isMobile = isMobile,
                onClick = DvrFocusPlayAction(i, vm, row, nav, focusState),
                onLongClick = if (isMobile) DvrFocusAskAction7(i, row, focusState, confirmState) else null,
            )
        }
    }
}
