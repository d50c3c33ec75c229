/*
 * Runs Multi-Screen for one account: a fixed pool of MULTI_MAX_CELLS ExoPlayers, created once and
 * released when the screen leaves composition, plays whatever the view model assigns to each cell.
 * One effect per cell reloads its player whenever the cell's URL or load token changes. It swaps
 * the cell's listener, kept in cellListeners, so that only one listener is attached per player. On
 * every recomposition, volume and caption tracks are reapplied to all players from the focused or
 * fullscreen cell and each tile's caption choice. Keys go to MultiviewKeyHandler, which shares
 * this screen's menu, cursor and picker state, while CellGrid, Tile, LayoutSelector and Picker
 * draw the grid and its overlays.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.ui.common.CloudTvFreeUpDialog
import com.solrivia.app.ui.common.LoadingBox

/**
 * One row of the Multi-Screen picker: the shared side-panel row, current ([isCurrent]) marked as
 * checked.
 */
@Composable
internal fun PickerRow(
    text: String,
    focused: Boolean,
    isCurrent: Boolean,
    tappable: Boolean,
    onClick: () -> Unit,
    subtitle: String? = null,
) = PanelRow(text, focused, isCurrent, tappable, onClick, subtitle = subtitle)

/**
 * Multi-Screen for [accountKey]: the chosen [MultiLayout]'s cells, each an ExoPlayer tile with its
 * own channel. Keys go through [MultiviewKeyHandler]; the layout selector, the cell menu, the
 * channel picker and the free-up list are overlays over the grid.
 */
@Composable
fun MultiviewScreen(graph: AppGraph, nav: NavHostController, accountKey: String) {
    // Keyed by account so each account keeps its own model; the factory ignores modelClass and
    // always builds MultiviewViewModel, hence the unchecked cast.
    val vm: MultiviewViewModel = viewModel(
        key = "multiview/$accountKey",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MultiviewViewModel(graph, accountKey) as T
        },
    )
    val context = LocalContext.current
    // Every possible cell gets a player up front, even when the layout uses fewer, so indices
    // match cell indices for the screen's lifetime.
    val players = remember { List(MULTI_MAX_CELLS) { ExoPlayer.Builder(context).build() } }
    // Remembers the listener attached to each player so that a reload or disposal removes exactly
    // that one.
    val cellListeners = remember { arrayOfNulls<Player.Listener>(MULTI_MAX_CELLS) }
    // One counter per cell, starting at 0; it is handed to each cell's listener and read by the
    // cell menu, so the menu recomposes when a tile's tracks change.
    val cellTracksNonce = remember { mutableStateListOf<Int>().apply { repeat(MULTI_MAX_CELLS) { add(0) } } }
    DisposableEffect(players) { RemoveCellListenersOnDispose(players, cellListeners) }
    DisposableEffect(players) { ReleasePlayersOnDispose(players) }
    // Until the stored preference emits, captions follow a default CaptionPrefs().
    val liveCaptionPrefs = graph.prefs.liveCaptions.collectAsState(CaptionPrefs())

    // Each cell's player follows its URL and load generation.
    for (i in 0 until MULTI_MAX_CELLS) {
        val url = vm.cellUrls[i]
        val generation = vm.cells[i].loadToken
        // The loop runs a fixed number of times, so the set of effects stays stable across
        // recompositions; a new URL or a bumped loadToken cancels the old effect and reloads,
        // which is how Reload re-prepares an unchanged URL.
        LaunchedEffect(url, generation) {
            val player = players[i]
            // The previous load's listener is detached first so it cannot report on the new
            // stream.
            cellListeners[i]?.let(player::removeListener)
            cellListeners[i] = null
            // An empty cell has no URL: its player is stopped and emptied and no listener is
            // attached.
            if (url == null) {
                player.stop()
                player.clearMediaItems()
                return@LaunchedEffect
            }
            // Without a source the effect ends after detaching the listener; nothing loads until
            // url or generation changes again.
            val s = vm.source ?: return@LaunchedEffect
            // The listener carries this load's generation along with the cell index.
            val listener = MultiviewPlayerListener(vm, i, generation, player, cellTracksNonce)
            player.addListener(listener)
            cellListeners[i] = listener
            // When the source reports live streams as HLS, the item is marked M3U8 instead of
            // leaving ExoPlayer to infer the format from the URL.
            val item = MediaItem.Builder().setUri(url)
                .apply { if (s.liveIsHls) setMimeType(MimeTypes.APPLICATION_M3U8) }
                .build()
            // Requests use the source's OkHttp client and a user agent chosen for this URL; the
            // error policy is told whether the stream is progressive live (not HLS) and asks
            // PlayerRetryAllowed whether retries may go on.
            val factory = DefaultMediaSourceFactory(
                OkHttpDataSource.Factory(s.playbackHttp(graph.liveStreamHttp)).setUserAgent(s.playbackUserAgent(url)),
            ).setLoadErrorHandlingPolicy(TileLoadErrorPolicy(progressiveLive = !s.liveIsHls, allowed = PlayerRetryAllowed(vm)))
            player.setMediaSource(factory.createMediaSource(item))
            player.prepare()
            player.playWhenReady = true
        }
    }
    // Only the focused (or fullscreen) tile is heard; captions follow each tile's choice.
    val heard = vm.fullscreenCell ?: vm.focused
    players.forEachIndexed { i, p ->
        p.volume = if (i == heard) 1f else 0f
        // Caption tracks are switched per tile on every recomposition, empty tiles included,
        // following tileCaptionsOn.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !tileCaptionsOn(vm, liveCaptionPrefs, i))
            .build()
    }

    // These holders live here so the key handler and the overlays below read and write the same
    // state.
    val okLongPressArmed = remember { mutableStateOf(false) }
    val cellMenuVisible = remember { mutableStateOf(false) }
    val cellMenuFocus = remember { mutableIntStateOf(0) }
    val selectorCursor = remember { mutableIntStateOf(0) }
    val pickerCatFocus = remember { mutableIntStateOf(0) }
    val pickerChFocus = remember { mutableIntStateOf(0) }
    // Rebuilt on each recomposition, but it always receives the same remembered holders.
    val keys = MultiviewKeyHandler(
        vm, nav, okLongPressArmed, cellMenuVisible, cellMenuFocus, selectorCursor, cellTracksNonce, players,
        liveCaptionPrefs, pickerCatFocus, pickerChFocus,
    )
    val focus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached, so a failure is swallowed.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onPreviewKeyEvent(keys)
            .focusable(),
    ) {
        val error = vm.error
        val layout = vm.layout
        // Loading takes precedence, then an error message, then the grid; with none of these, no
        // content is drawn.
        when {
            vm.loading -> LoadingBox(Modifier.fillMaxSize())
            error != null -> Text(error, color = Color.White, modifier = Modifier.align(Alignment.Center))
            layout != null -> CellGrid(vm, layout, players)
        }
        // The layout selector stays hidden while loading, even if choosingLayout is set.
        if (!vm.loading && vm.choosingLayout) LayoutSelector(vm, selectorCursor.intValue) { selectorCursor.intValue = it }
        if (cellMenuVisible.value) {
            // Actions are recomputed each time the menu composes; cellMenuFocus indexes this list
            // in order.
            val actions = buildCellActions(vm, cellTracksNonce, cellMenuVisible, players, liveCaptionPrefs)
            Overlay(Modifier.align(Alignment.Center).width(320.dp)) {
                actions.forEachIndexed { i, (label, run) ->
                    PanelRow(label, i == cellMenuFocus.intValue, false, true, onClick = run)
                }
            }
        }
        // The picker overlays everything above it whenever a cell is waiting for a channel.
        if (vm.pickerCell != null) Picker(vm, pickerCatFocus.intValue, pickerChFocus.intValue)
        // The free-up dialog shows while the model holds a device list and closes through
        // closeFreeUp or after removal.
        vm.freeUpDevices?.let { devices ->
            CloudTvFreeUpDialog(vm.screenCap, devices, null, onRemove = vm::removeDevices, onDismiss = vm::closeFreeUp)
        }
    }
}

/** The layout's cells at their fractional rectangles, or the fullscreen cell alone. */
@Composable
private fun CellGrid(vm: MultiviewViewModel, layout: MultiLayout, players: List<ExoPlayer>) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val full = vm.fullscreenCell
        // In fullscreen every other cell is skipped and the chosen cell fills the whole area.
        layout.cells.forEachIndexed { i, r ->
            if (full != null && full != i) return@forEachIndexed
            val rect = if (full != null) CellRect(0f, 0f, 1f, 1f) else r
            // Fractions scale the available size: a rect (0.5, 0, 1, 0.5) on 1000×600 dp sits at
            // offset (500, 0) with size 500×300, then loses 2 dp of padding on each side.
            Box(
                Modifier
                    .offset(maxWidth * rect.left, maxHeight * rect.top)
                    .size(maxWidth * (rect.right - rect.left), maxHeight * (rect.bottom - rect.top))
                    .padding(2.dp)
                    .border(2.dp, if (i == vm.focused && full == null) MaterialTheme.colorScheme.primary else Color.DarkGray)
                    .clickable { if (vm.cells[i].status == CellStatus.PLAYING) vm.enterFullscreen(i) else vm.openPicker(i) },
            ) {
                Tile(vm, i, players[i])
            }
        }
    }
}

/** One tile: the player's picture under the channel name and the cell's state. */
@Composable
private fun Tile(vm: MultiviewViewModel, index: Int, player: ExoPlayer) {
    val cell = vm.cells[index]
    Box(Modifier.fillMaxSize()) {
        if (cell.channel != null) {
            // Captions follow the tile's height, at most TILE_CAPTION_SCALE.
            val captions = remember { CaptionSizer().apply { scale = TILE_CAPTION_SCALE } }
            // The view has no controls; update rebinds the cell's player on each recomposition.
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { useController = false; captions.attach(this) } },
                update = { it.player = player },
                onRelease = { captions.detach(it) },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // A playing cell shows no status line, only its channel name.
        val state = when (cell.status) {
            CellStatus.EMPTY -> "OK: pick a channel"
            CellStatus.LOADING -> "Loading…"
            CellStatus.RECONNECTING -> "Reconnecting…"
            CellStatus.DROPPED -> "Stopped · OK to retry"
            // An error shows the cell's own message when it has one.
            CellStatus.ERROR -> (cell.error ?: "Playback error") + " · OK to retry"
            CellStatus.PLAYING -> null
        }
        Column(Modifier.align(Alignment.TopStart).background(Color.Black.copy(alpha = 0.5f)).padding(6.dp)) {
            cell.channel?.let { Text(it.name, color = Color.White, style = MaterialTheme.typography.labelLarge) }
            state?.let { Text(it, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/** A dark panel over the grid. */
@Composable
private fun Overlay(modifier: Modifier, content: @Composable () -> Unit) {
    Column(
        modifier
            .background(Color(0xEE101018))
            .padding(12.dp),
    ) { content() }
}

/** The layouts, three to a row, then Free up when other devices take screens. */
@Composable
private fun LayoutSelector(vm: MultiviewViewModel, cursor: Int, onCursor: (Int) -> Unit) {
    val layouts = MultiLayout.entries
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Overlay(Modifier.width(560.dp)) {
            Text("Choose a layout", color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (vm.screenCap > 0) {
                Text("${vm.screenCap} screens free on this account", color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(8.dp))
            // Rows of three: the layout in row 1, column 2 has cursor index 5, and Free up takes
            // index layouts.size, just after the last layout.
            layouts.chunked(3).forEachIndexed { row, chunk ->
                Row {
                    chunk.forEachIndexed { col, l ->
                        val i = row * 3 + col
                        Box(Modifier.width(176.dp).padding(2.dp)) {
                            PanelRow(l.label, cursor == i, vm.layout == l, true, onClick = {
                                onCursor(i)
                                vm.chooseLayout(l)
                            })
                        }
                    }
                }
            }
            // Free up is offered only while the model reports it can free a screen.
            if (vm.canFreeUp) {
                PanelRow("Free up a screen", cursor == layouts.size, false, true, onClick = {
                    onCursor(layouts.size)
                    vm.openFreeUp()
                })
            }
        }
    }
}

/** The channel picker: categories on the left, the picked category's channels on the right. */
@Composable
private fun Picker(vm: MultiviewViewModel, catFocus: Int, chFocus: Int) {
    // A category row's index is mapped through categoryIdAt before selection.
    val onPickCategory: (Int) -> Unit = { vm.selectPickerCategory(vm.categoryIdAt(it)) }
    val allItem = AllChannelsItem(vm, catFocus, true, onPickCategory)
    val categoryItem = CategoryItem(vm, catFocus, true, onPickCategory)
    val channelItem = ChannelItem(vm, chFocus, true) { vm.pickChannel(it) }
    Row(Modifier.fillMaxSize().background(Color(0xE0101018)).padding(16.dp)) {
        LazyColumn(Modifier.width(280.dp).fillMaxHeight()) {
            // The all-channels row comes first, followed by one row per category.
            item { allItem.invoke(this) }
            items(vm.categories.size) { categoryItem.invoke(this, it) }
        }
        Spacer(Modifier.width(16.dp))
        LazyColumn(Modifier.weight(1f).fillMaxHeight()) {
            // The right column lists the channels of the picked category; picking one goes to
            // pickChannel.
            items(vm.pickerChannels.size) { channelItem.invoke(this, it) }
        }
    }
}

