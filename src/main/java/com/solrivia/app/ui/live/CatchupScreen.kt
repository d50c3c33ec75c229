package com.solrivia.app.ui.live

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.ui.common.ErrorText
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.common.formatClock
import com.solrivia.app.ui.mode.LocalIsMobile

/**
 * The catch-up browser of one account (route `catchup/{accountKey}`): the catch-up channels on
 * the left; once one is opened, its recorded days as chips and the day's ended programmes on the
 * right. Picking a programme plays it in the live player as catch-up. The D-pad is mapped by
 * [CatchupKeyHandler]; on mobile the rows answer taps.
 */
@Composable
fun CatchupScreen(graph: AppGraph, nav: NavController, accountKey: String) {
    // One model per account; the factory always builds CatchupViewModel.
    val vm: CatchupViewModel = viewModel(
        key = "catchup:$accountKey",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CatchupViewModel(graph, accountKey) as T
        },
    )
    val isMobile = LocalIsMobile.current
    val days = remember(vm.keptDays) { catchupDays(System.currentTimeMillis(), vm.keptDays) }
    val channels = vm.channels
    val channel = vm.selected
    val rows = catchupRows(vm.programs, System.currentTimeMillis())
    val rootFocus = remember { FocusRequester() }
    LaunchedEffect(days) { vm.onDaysChanged(days) }
    LaunchedEffect(Unit) { rootFocus.requestFocus() }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onPreviewKeyEvent(CatchupKeyHandler(channel, nav, vm, channels, rows, days, accountKey))
            .focusable()
            .padding(24.dp),
    ) {
        Text("Catch-up", color = Color.White, style = MaterialTheme.typography.headlineSmall)
        val error = vm.error
        when {
            vm.loading -> LoadingBox()
            error != null -> ErrorText(error, Modifier.padding(top = 16.dp))
            else -> Row(
                Modifier.fillMaxSize().padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                val chState = rememberLazyListState()
                LaunchedEffect(vm.channelFocus, channels) {
                    if (channels.isNotEmpty()) chState.animateScrollToItem(vm.channelFocus.coerceIn(0, channels.size - 1))
                }
                LazyColumn(Modifier.weight(0.4f).fillMaxHeight(), state = chState) {
                    items(
                        channels.size,
                        key = ChannelIndexedKey({ _, ch -> "ch:" + (ch as XtLiveStream).streamId }, channels),
                        contentType = ChannelIndexedContentType(channels),
                    ) { ChannelIndexedItem(channels, vm, isMobile, channels, days)(this, it) }
                }
                Column(Modifier.weight(0.6f).fillMaxHeight()) {
                    if (channel != null) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(
                                days.size,
                                key = DayIndexedKey({ _, d -> (d as CatchupDay).startMs }, days),
                                contentType = DayIndexedContentType(days),
                            ) { DayIndexedItem(days, vm, isMobile, days)(this, it) }
                        }
                    }
                    val progState = rememberLazyListState()
                    LaunchedEffect(vm.programFocus, rows.size) {
                        if (rows.isNotEmpty()) progState.animateScrollToItem(vm.programFocus.coerceIn(0, rows.size - 1))
                    }
                    LazyColumn(
                        Modifier.fillMaxWidth().fillMaxHeight().padding(top = 8.dp),
                        state = progState,
                        content = CatchupListLambda(channels, isMobile, vm, channel != null, channel, nav, accountKey),
                    )
                }
            }
        }
    }
}

/**
 * The right pane's list: a hint while no channel is open; else the open channel's ended
 * programmes of the picked day (with the day's loading, error or empty line before them).
 */
internal fun buildCatchupItems(
    channels: List<XtLiveStream>,
    isMobile: Boolean,
    vm: CatchupViewModel,
    hasSelectedChannel: Boolean,
    channel: XtLiveStream?,
    nav: NavController,
    accountKey: String,
    scope: LazyListScope,
) {
    if (!hasSelectedChannel || channel == null) {
        scope.item {
            Text(
                if (channels.isEmpty()) "No channels with catch-up." else "Pick a channel to see its past programmes.",
                color = Color.White.copy(alpha = 0.7f),
                modifier = Modifier.padding(12.dp),
            )
        }
        return
    }
    val rows = catchupRows(vm.programs, System.currentTimeMillis())
    val error = vm.programsError
    when {
        vm.programsLoading -> scope.item { LoadingBox() }
        error != null -> scope.item { ErrorText(error, Modifier.padding(12.dp)) }
        rows.isEmpty() -> scope.item {
            Text("No programmes on this day.", color = Color.White.copy(alpha = 0.7f), modifier = Modifier.padding(12.dp))
        }
    }
    // A locked channel keeps its titles masked.
    val content = CatchupItemContent(rows, !vm.isLocked(channel), vm, isMobile, channel, rows, nav, accountKey)
    scope.items(
        rows.size,
        key = CatchupIndexedKey({ _, p -> "p:" + (p as EpgProgram).startMs }, rows),
        contentType = CatchupItemLookup(rows),
    ) { content(this, it) }
}

/** Loads day [index] of [days] for the open channel; an index outside the days does nothing. */
internal fun pickDay(days: List<CatchupDay>, vm: CatchupViewModel, index: Int) {
    vm.loadDay(index, days)
}

/** Opens channel [index] of [channels] on the day picked before; the cursor follows it. */
internal fun openChannel(channels: List<XtLiveStream>, vm: CatchupViewModel, days: List<CatchupDay>, index: Int) {
    val channel = channels.getOrNull(index) ?: return
    vm.channelFocus = index
    vm.open(channel, days)
}

/**
 * Plays programme [index] of [rows] as catch-up: the live route with the programme's start, end
 * and title (`cs`/`ce`/`ct`), and `back` so the player returns here.
 */
internal fun pickProgram(
    channel: XtLiveStream,
    rows: List<EpgProgram>,
    vm: CatchupViewModel,
    nav: NavController,
    accountKey: String,
    index: Int,
) {
    val program = rows.getOrNull(index) ?: return
    vm.programFocus = index
    nav.navigate(
        "live/${Uri.encode(accountKey)}?stream=${channel.streamId}&cat=${Uri.encode(channel.categoryId)}" +
            "&back=true&cs=${program.startMs}&ce=${program.stopMs}&ct=${Uri.encode(program.title)}",
    )
}

/** One programme of the catch-up list: its times, and its title unless the EPG is masked. */
@Composable
internal fun ProgramRow(program: EpgProgram, epgVisible: Boolean, focused: Boolean, onTap: (() -> Unit)?) {
    PanelRow(
        label = if (epgVisible) program.title else "🔒 Locked",
        focused = focused,
        checked = false,
        tappable = onTap != null,
        onClick = onTap ?: {},
        subtitle = formatClock(program.startMs) + " – " + formatClock(program.stopMs),
    )
}

/** A row of the live player's pick lists (catch-up programmes, guide sources): a label and a
 *  second line. */
@Composable
internal fun CatchupRow(label: String, channelName: String, selected: Boolean, tappable: Boolean, onClick: () -> Unit) {
    PanelRow(label, focused = selected, checked = false, tappable = tappable, onClick = onClick, subtitle = channelName)
}

/** A catch-up channel, with the lock mark when it needs the PIN. */
@Composable
internal fun ChannelRow(stream: XtLiveStream, locked: Boolean, focused: Boolean, onClick: (() -> Unit)?) {
    PanelRow(
        label = (if (locked) "🔒 " else "") + stream.name,
        focused = focused,
        checked = false,
        tappable = onClick != null,
        onClick = onClick ?: {},
    )
}

/** One day of the catch-up day picker. */
@Composable
internal fun DayChip(label: String, selected: Boolean, onClick: (() -> Unit)?) {
    val base = Modifier
        .clip(RoundedCornerShape(16.dp))
        .background(if (selected) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.12f))
    Box((if (onClick != null) base.clickable(onClick = onClick) else base).padding(horizontal = 14.dp, vertical = 6.dp)) {
        Text(label, color = Color.White, style = MaterialTheme.typography.bodyMedium)
    }
}
