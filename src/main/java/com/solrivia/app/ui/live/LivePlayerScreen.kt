package com.solrivia.app.ui.live

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.ui.common.TvTextEditDialog
import com.solrivia.app.ui.common.formatClock
import com.solrivia.app.ui.mode.LocalIsMobile

/** The fixed rows above the categories ([CategoryItemContent]): All channels, Favorites, Recent,
 *  Search and Multi-Screen. */
private const val FIXED_CATEGORY_ROWS = 5

/** Minutes of programmes the guide grid shows across its width. */
private const val GUIDE_WINDOW_MIN = 120

/** The guide's time axis starts at the half hour before [nowMs]. */
private fun guideWindowStartFor(nowMs: Long): Long = nowMs - nowMs % (30 * 60_000L)

/** The category id a picker row selects: null for All channels, the sentinels, then the loaded
 *  categories. */
private fun categoryIdAt(vm: LivePlayerViewModel, row: Int): String? = when (row) {
    0 -> null
    1 -> FAVORITES_CATEGORY
    2 -> RECENT_CATEGORY
    3 -> SEARCH_CATEGORY
    else -> vm.categories.getOrNull(row - FIXED_CATEGORY_ROWS)?.id
}

/** The picker row that shows [categoryId]; the first real category when it is not listed. */
private fun categoryRowOf(vm: LivePlayerViewModel, categoryId: String?): Int = when (categoryId) {
    null -> 0
    FAVORITES_CATEGORY -> 1
    RECENT_CATEGORY -> 2
    SEARCH_CATEGORY -> 3
    else -> vm.categories.indexOfFirst { it.id == categoryId }.takeIf { it >= 0 }
        ?.plus(FIXED_CATEGORY_ROWS) ?: 0
}

/**
 * The live TV player of one account: the category and channel panels over the picture, and the
 * fullscreen picture with its D-pad mapping ([FullscreenKeys]): Up/Down zap, ▶ flips to the last
 * channel, ◀ and Back open the panels (or return to the caller when [backToCaller]), OK retries a
 * failed stream or opens the panels.
 *
 * With a [streamId] the player tunes that channel (in [categoryId], or as the [catchup] programme)
 * once the categories have loaded; without one it opens on the panels.
 */
@Composable
fun LivePlayerScreen(
    graph: AppGraph,
    nav: NavHostController,
    accountKey: String,
    streamId: Int,
    categoryId: String?,
    catchup: EpgProgram?,
    backToCaller: Boolean,
) {
    // One model per account and entry; the factory always builds LivePlayerViewModel.
    val vm: LivePlayerViewModel = viewModel(
        key = "live:$accountKey:$streamId:$categoryId:${catchup?.startMs}",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = LivePlayerViewModel(
                graph,
                accountKey,
                streamId.takeIf { it > 0 }?.let { InitialTune(categoryId, it, catchup) },
            ) as T
        },
    )
    val isMobile = LocalIsMobile.current
    var panelsVisible by remember { mutableStateOf(streamId <= 0) }
    var pane by remember { mutableStateOf(PickerPane.CATEGORIES) }
    var catFocus by remember { mutableIntStateOf(0) }
    var chFocus by remember { mutableIntStateOf(0) }
    var playerFailed by remember { mutableStateOf(false) }
    var searchDialogVisible by remember { mutableStateOf(false) }
    // The guide grid's cursor column, its time axis (start, horizontal scroll in minutes) and the
    // time the cursor keeps while moving between rows.
    var guideCol by remember { mutableIntStateOf(0) }
    var guideWindowStart by remember { mutableLongStateOf(guideWindowStartFor(System.currentTimeMillis())) }
    var guideScrollMin by remember { mutableIntStateOf(0) }
    var guideFocusTime by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val rootFocus = remember { FocusRequester() }
    val catCount = vm.categories.size + FIXED_CATEGORY_ROWS

    // The cursor starts on the category the model selected.
    LaunchedEffect(vm.selectedCategoryId, vm.categories) {
        catFocus = categoryRowOf(vm, vm.selectedCategoryId)
    }
    // A new tune: fetch its now/next, drop the old failure, and count it towards Recent once it
    // has played long enough.
    LaunchedEffect(vm.playToken) {
        playerFailed = false
        vm.loadEpgForCurrent()
        while (vm.onRecentTick(playing = vm.playingChannel != null, elapsedMs = 1_000L)) {
            kotlinx.coroutines.delay(1_000L)
        }
    }
    LaunchedEffect(vm.actionMessage) {
        if (vm.actionMessage != null) {
            kotlinx.coroutines.delay(4_000L)
            vm.clearActionMessage()
        }
    }
    LaunchedEffect(Unit) { rootFocus.requestFocus() }

    fun rowCells(row: Int): List<GuideCell> =
        vm.activeChannels.getOrNull(row)?.let { guideCells(vm.guideEpg[it.streamId], guideWindowStart) }.orEmpty()

    /**
     * Scrolls the grid by whole 30-minute slots when the focused cell lies fully outside the
     * shown window; with [updateFocusTime] the kept time moves to the cell (horizontal moves),
     * else it stays, so Up/Down land on the same time.
     */
    fun followFocus(updateFocusTime: Boolean) {
        val cell = rowCells(chFocus).getOrNull(guideCol) ?: return
        val startMin = (cell.startMs - guideWindowStart) / 60_000L
        if ((cell.stopMs - guideWindowStart) / 60_000L <= guideScrollMin) {
            guideScrollMin = (startMin / 30 * 30).coerceAtLeast(0L).toInt()
        } else if (startMin >= guideScrollMin + GUIDE_WINDOW_MIN) {
            guideScrollMin = (startMin / 30 * 30).toInt()
        }
        if (updateFocusTime) guideFocusTime = maxOf(cell.startMs, guideWindowStart + guideScrollMin * 60_000L)
    }

    fun openPanels() {
        panelsVisible = true
        pane = PickerPane.CHANNELS
        chFocus = vm.playingIndex.coerceAtLeast(0)
        // The guide opens on now, with the cursor on the programme on air.
        val now = System.currentTimeMillis()
        guideWindowStart = guideWindowStartFor(now)
        guideScrollMin = 0
        guideFocusTime = now
        guideCol = cellAt(rowCells(chFocus), now)
    }

    fun pickCategory(row: Int) {
        catFocus = row
        // Search asks for the query first; Multi-Screen is its own screen.
        when (row) {
            3 -> { searchDialogVisible = true; return }
            4 -> { nav.navigate("multiview/$accountKey"); return }
        }
        vm.selectCategory(categoryIdAt(vm, row), prefetchEpg = true)
        pane = PickerPane.CHANNELS
        chFocus = 0
    }

    fun pickChannel(index: Int) {
        chFocus = index
        val channel = vm.activeChannels.getOrNull(index) ?: return
        // A locked channel stays put until the session is unlocked.
        if (vm.isLockedAndMasked(channel)) {
            vm.showMessage("This channel is locked")
            return
        }
        vm.playAt(index)
        panelsVisible = false
    }

    /**
     * OK on the guide cursor: a programme that has already ended on a catch-up channel plays as
     * catch-up at that programme; any other cell tunes the channel live.
     */
    fun pickGuideCell() {
        val channel = vm.activeChannels.getOrNull(chFocus)
        val cell = rowCells(chFocus).getOrNull(guideCol)
        if (channel != null && cell != null && cell.program.stopMs <= System.currentTimeMillis() &&
            vm.hasCatchup(channel) && !vm.isLockedAndMasked(channel)
        ) {
            vm.playCatchup(channel, cell.program)
            panelsVisible = false
            return
        }
        pickChannel(chFocus)
    }

    fun onKey(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val key = event.key
        if (panelsVisible) {
            return when {
                key == Key.DirectionUp || key == Key.DirectionDown -> {
                    val d = if (key == Key.DirectionUp) -1 else 1
                    if (pane == PickerPane.CATEGORIES) {
                        catFocus = GuideNav.step(catFocus, catCount, d, freshPress = true)
                    } else {
                        chFocus = GuideNav.step(chFocus, vm.activeChannels.size, d, freshPress = true)
                        guideCol = cellAt(rowCells(chFocus), guideFocusTime)
                        followFocus(updateFocusTime = false)
                    }
                    true
                }
                key in GuideNav.PAGE_KEYS -> {
                    val dir = GuideNav.pageDirection(key) ?: return false
                    if (pane == PickerPane.CATEGORIES) {
                        catFocus = GuideNav.page(catFocus, catCount, dir, GuideNav.DEFAULT_PAGE_ROWS)
                    } else {
                        chFocus = GuideNav.page(chFocus, vm.activeChannels.size, dir, GuideNav.DEFAULT_PAGE_ROWS)
                        guideCol = cellAt(rowCells(chFocus), guideFocusTime)
                        followFocus(updateFocusTime = false)
                    }
                    true
                }
                key == Key.DirectionRight && pane == PickerPane.CATEGORIES -> { pickCategory(catFocus); true }
                // In the guide grid ◀ ▶ move along the row's programmes; ◀ at the first one goes
                // back to the categories below.
                key == Key.DirectionRight -> {
                    guideCol = (guideCol + 1).coerceAtMost((rowCells(chFocus).size - 1).coerceAtLeast(0))
                    followFocus(updateFocusTime = true)
                    true
                }
                key == Key.DirectionLeft && pane == PickerPane.CHANNELS && guideCol > 0 -> {
                    guideCol -= 1
                    followFocus(updateFocusTime = true)
                    true
                }
                key == Key.DirectionCenter || key == Key.Enter -> {
                    if (pane == PickerPane.CATEGORIES) pickCategory(catFocus) else pickGuideCell()
                    true
                }
                key == Key.Menu && pane == PickerPane.CHANNELS -> {
                    vm.activeChannels.getOrNull(chFocus)?.let { vm.toggleFavorite(it) }
                    true
                }
                key == Key.DirectionLeft || key == Key.Back || key == Key.Escape -> {
                    when {
                        pane == PickerPane.CHANNELS -> pane = PickerPane.CATEGORIES
                        // With a channel on screen the panels close over it; otherwise the
                        // player is left.
                        vm.playingChannel != null && key != Key.DirectionLeft -> panelsVisible = false
                        else -> nav.popBackStack()
                    }
                    true
                }
                else -> false
            }
        }
        val catchingUp = vm.isCatchup
        return when (key) {
            Key.DirectionUp, Key.ChannelUp -> { vm.zap(-1); true }
            Key.DirectionDown, Key.ChannelDown -> { vm.zap(1); true }
            Key.DirectionLeft -> {
                when (FullscreenKeys.left(catchingUp, backToCaller)) {
                    FullscreenKeys.Arrow.BACK_TO_CALLER -> nav.popBackStack()
                    FullscreenKeys.Arrow.GUIDE -> openPanels()
                    else -> Unit
                }
                true
            }
            Key.DirectionRight -> {
                if (FullscreenKeys.right(catchingUp) == FullscreenKeys.Arrow.LAST_CHANNEL) vm.playPrevious()
                true
            }
            Key.DirectionCenter, Key.Enter -> {
                when (FullscreenKeys.ok(playerFailed, vlcRetry = playerFailed, catchingUp, vm.playingChannel != null)) {
                    FullscreenKeys.Ok.RETRY -> vm.retryPlaying()
                    else -> openPanels()
                }
                true
            }
            Key.Back, Key.Escape -> {
                // Back opens the panels while a channel plays, unless a caller waits.
                if (vm.playingChannel != null && !backToCaller) openPanels() else nav.popBackStack()
                true
            }
            else -> false
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onPreviewKeyEvent { onKey(it) }
            .focusable(),
    ) {
        vm.playingChannel?.let { channel ->
            LiveVideo(graph, vm, { playerFailed = it }, Modifier.fillMaxSize())
            LiveNowPlaying(vm, channel, playerFailed, Modifier.align(Alignment.BottomStart))
        }
        when {
            vm.loading -> Text(
                "Loading channels…",
                color = Color.White,
                modifier = Modifier.align(Alignment.Center),
            )
            panelsVisible || vm.playingChannel == null -> LivePanels(
                vm = vm,
                pane = pane,
                catFocus = catFocus,
                chFocus = chFocus,
                onPickCategory = ::pickCategory,
                onPickChannel = ::pickChannel,
                onLongPickChannel = { index -> vm.activeChannels.getOrNull(index)?.let { vm.toggleFavorite(it) } },
                guideCol = guideCol,
                windowStart = guideWindowStart,
                scrollMin = guideScrollMin,
                isMobile = isMobile,
            )
        }
        if (searchDialogVisible) {
            TvTextEditDialog(
                initial = vm.searchQuery,
                title = "Search channels",
                numeric = false,
                onSave = { query ->
                    searchDialogVisible = false
                    if (vm.search(query)) {
                        pane = PickerPane.CHANNELS
                        chFocus = 0
                    }
                },
                onDismiss = { searchDialogVisible = false },
            )
        }
        vm.actionMessage?.let {
            Text(
                it,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(16.dp)
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}

/** The two side panels: categories (with the fixed rows) and the selected category's channels. */
@Composable
private fun LivePanels(
    vm: LivePlayerViewModel,
    pane: PickerPane,
    catFocus: Int,
    chFocus: Int,
    onPickCategory: (Int) -> Unit,
    onPickChannel: (Int) -> Unit,
    onLongPickChannel: (Int) -> Unit,
    guideCol: Int,
    windowStart: Long,
    scrollMin: Int,
    isMobile: Boolean,
) {
    val catState = rememberLazyListState()
    val chState = rememberLazyListState()
    // Keep the D-pad cursor on screen.
    LaunchedEffect(catFocus) { catState.animateScrollToItem(catFocus.coerceAtLeast(0)) }
    LaunchedEffect(chFocus, vm.activeChannels) {
        if (vm.activeChannels.isNotEmpty()) chState.animateScrollToItem(chFocus.coerceIn(0, vm.activeChannels.size - 1))
    }
    Row(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.82f))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The cursor shows in the categories only while they have the keys.
        val categoryRow = CategoryItemContent(vm, if (pane == PickerPane.CATEGORIES) catFocus else -1, isMobile, onPickCategory, {})
        LazyColumn(Modifier.weight(0.4f).fillMaxHeight(), state = catState) {
            items(vm.categories.size + FIXED_CATEGORY_ROWS) { categoryRow(this, it) }
        }
        Column(Modifier.weight(0.6f).fillMaxHeight()) {
            val message = vm.error
            when {
                vm.categoryLoading -> Text("Loading…", color = Color.White, modifier = Modifier.padding(12.dp))
                vm.activeChannels.isEmpty() && message != null ->
                    Text(message, color = Color.White, modifier = Modifier.padding(12.dp))
            }
            // The guide grid: one row per channel, its programmes on the time axis.
            BoxWithConstraints(Modifier.fillMaxWidth().fillMaxHeight()) {
                val width = constraints.maxWidth.toFloat()
                val channelCol = width * 0.3f
                val pxPerMin = (width - channelCol) / GUIDE_WINDOW_MIN
                val viewStart = windowStart + scrollMin * 60_000L
                val now = System.currentTimeMillis()
                val guideRow = if (pane == PickerPane.CHANNELS) chFocus else -1
                val movingRow = vm.movingStreamId?.let { id -> vm.activeChannels.indexOfFirst { it.streamId == id } }
                    ?.takeIf { it >= 0 }
                val row = GuideChromeRowItem(
                    vm.activeChannels, vm, windowStart, viewStart, guideRow, movingRow, guideCol, now,
                    channelCol, pxPerMin, GUIDE_WINDOW_MIN, isMobile, onPickChannel, onLongPickChannel,
                )
                Column {
                    GuideTimeHeader(viewStart, channelCol, pxPerMin)
                    LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(), state = chState) {
                        items(vm.activeChannels.size, key = { "ch:" + vm.activeChannels[it].streamId }) { row(this, it) }
                    }
                }
            }
        }
    }
}

/** The guide's time ruler: a mark every half hour from [viewStart]. */
@Composable
private fun GuideTimeHeader(viewStart: Long, channelCol: Float, pxPerMin: Float) {
    val density = LocalDensity.current
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        for (slot in 0 until GUIDE_WINDOW_MIN / 30) {
            Text(
                formatClock(viewStart + slot * 30 * 60_000L),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.offset(x = with(density) { (channelCol + slot * 30 * pxPerMin).toDp() }),
            )
        }
    }
}

/** A channel's row text: its number, the lock and favourite marks, and its name. */
private fun channelLabel(vm: LivePlayerViewModel, channel: XtLiveStream): String = buildString {
    if (channel.num > 0) append(channel.num).append("  ")
    if (vm.isLocked(channel)) append("🔒 ")
    if (vm.isFavorite(channel.streamId)) append("★ ")
    append(channel.name)
}

/** The info strip over the picture: channel, now/next (or the catch-up programme) and the
 *  failure or resolution message with the key hint. */
@Composable
private fun LiveNowPlaying(
    vm: LivePlayerViewModel,
    channel: XtLiveStream,
    failed: Boolean,
    modifier: Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        Text(
            (if (channel.num > 0) "${channel.num}  " else "") + channel.name,
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        vm.nowProgram?.let {
            Text(
                (if (vm.isCatchup) "Catch-up: " else "Now: ") + it.title + "  " + formatClock(it.startMs) + "–" + formatClock(it.stopMs),
                color = Color.White,
                maxLines = 1,
            )
        }
        vm.nextProgram?.let { Text("Next: " + it.title, color = Color.White.copy(alpha = 0.7f), maxLines = 1) }
        val problem = vm.playbackResolutionError ?: if (failed) "Playback failed" else null
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text(
            FullscreenKeys.hint(vm.isCatchup, vm.recallChannel?.name, backToCaller = false),
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
