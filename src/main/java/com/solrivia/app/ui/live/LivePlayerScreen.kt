/*
 * Runs the live TV player for one account in Compose. It builds a LivePlayerViewModel keyed per
 * entry and keeps the screen's state in remembered state holders: which panels are open, the guide
 * cursor and time axis, the seek bar, caption choices and the open dialogs. It hands all of that
 * to a LivePlayerKeyHandler, which reads and changes it on each key. The root Box takes focus once
 * and sends every key through that handler. Phone taps build key-up events and call the same
 * handler, so touch and remote share one path. The Box draws the picture and its info strip first,
 * then the panels, side sheets, clock and dialogs, so later children sit on top.
 */
package com.solrivia.app.ui.live

import android.view.KeyEvent as NativeKeyEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.reminders.EpgReminderState
import com.solrivia.app.data.speedtest.SpeedTester
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.playback.CaptionPin
import com.solrivia.app.playback.CaptionPolicy
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.playback.CaptionStep
import com.solrivia.app.playback.ClockPosition
import com.solrivia.app.playback.ClockSettings
import com.solrivia.app.playback.ClockSize
import com.solrivia.app.playback.ClockTransparency
import com.solrivia.app.playback.PictureSettings
import com.solrivia.app.playback.engine.EngineKind
import com.solrivia.app.playback.engine.LiveEngineCallbacksRelay
import com.solrivia.app.playback.engine.LiveEngineHost
import com.solrivia.app.ui.common.CloudTvDeviceLimitDialog
import com.solrivia.app.ui.common.CloudTvProfilePickerDialog
import com.solrivia.app.ui.common.PinDialog
import com.solrivia.app.ui.common.PinDialogMode
import com.solrivia.app.ui.common.SpeedTestDialog
import com.solrivia.app.ui.common.TvTextEditDialog
import com.solrivia.app.ui.common.formatClock
import com.solrivia.app.ui.common.rememberOkLongPress
import com.solrivia.app.ui.mode.LocalIsMobile
import com.solrivia.app.ui.settings.channelOrInternetVerdict
import com.solrivia.app.ui.settings.channelStep
import com.solrivia.app.ui.settings.internetStep

/** The fixed rows above the categories ([CategoryItemContent]): All channels, Favorites, Recent,
 *  Search and Multi-Screen. */
internal const val FIXED_CATEGORY_ROWS = 5

/** Minutes of programmes the guide grid shows across its width. */
private const val GUIDE_WINDOW_MIN = 120

/** The guide's time axis starts at the half hour before [nowMs]. */
internal fun guideWindowStartFor(nowMs: Long): Long = nowMs - nowMs % (30 * 60_000L)

/** The category id a picker row selects: null for All channels, the sentinels, then the loaded
 *  categories. */
internal fun categoryIdAt(vm: LivePlayerViewModel, row: Int): String? = when (row) {
    // Row 4, the fifth fixed row, is not listed and falls to else: getOrNull(4 - 5) is
    // getOrNull(-1), which yields null, the same id as row 0. Row 5 maps to categories[0] and row
    // 7 to categories[2].
    0 -> null
    1 -> FAVORITES_CATEGORY
    2 -> RECENT_CATEGORY
    3 -> SEARCH_CATEGORY
    else -> vm.categories.getOrNull(row - FIXED_CATEGORY_ROWS)?.id
}

/** The picker row that shows [categoryId]; the first real category when it is not listed. */
private fun categoryRowOf(vm: LivePlayerViewModel, categoryId: String?): Int = when (categoryId) {
    // The inverse of categoryIdAt for ids the model can select. An id missing from the list makes
    // indexOfFirst return -1, which takeIf drops, so the elvis returns row 0. A listed id at index
    // 2 returns row 7.
    null -> 0
    FAVORITES_CATEGORY -> 1
    RECENT_CATEGORY -> 2
    SEARCH_CATEGORY -> 3
    else -> vm.categories.indexOfFirst { it.id == categoryId }.takeIf { it >= 0 }
        ?.plus(FIXED_CATEGORY_ROWS) ?: 0
}

/** A key release as a remote sends it, for the taps of the phone layout that do what a key does. */
private fun keyUp(code: Int): KeyEvent = KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_UP, code))

/**
 * The live TV player of one account: the categories panel and the guide over the picture, the
 * fullscreen picture, and the sheets, panels and dialogs they open. Its keys are
 * [LivePlayerKeyHandler]'s; this screen holds the state the handler reads and changes, and draws
 * it.
 *
 * With a [streamId] the player tunes that channel (in [categoryId], or as the [catchup] programme)
 * once the categories have loaded; without one it opens on the categories.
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
            // The cast is unchecked because create ignores modelClass. A streamId of 0 or less
            // builds no InitialTune, so the model starts without a tune.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = LivePlayerViewModel(
                graph,
                accountKey,
                streamId.takeIf { it > 0 }?.let { InitialTune(categoryId, it, catchup) },
            ) as T
        },
    )
    val isMobile = LocalIsMobile.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val okLongPress = rememberOkLongPress()
    // Both are remembered, so one engine host with its relay lives across recompositions.
    // LiveVideo and the key handler share this host.
    val relay = remember { LiveEngineCallbacksRelay() }
    val engines = remember { LiveEngineHost(graph, relay) }

    // What is on screen: the categories panel, the guide beside it, the sheets and panels over
    // them; the first opening waits for the channels (didAutoOpen).
    val categoriesVisible = remember { mutableStateOf(false) }
    val guideVisible = remember { mutableStateOf(false) }
    // Set once the first-opening effect below has decided what to show, so that decision is made
    // only once per screen.
    val didAutoOpen = remember { mutableStateOf(false) }
    val programActionsVisible = remember { mutableStateOf(false) }
    val programActionsTitle = remember { mutableStateOf("") }
    // The action sheet draws its rows only from this list, never from the model directly. The key
    // handler fills it along with the title.
    val programActionsSnapshot = remember { mutableStateOf<List<LiveAction>>(emptyList()) }
    val actionFocus = remember { mutableIntStateOf(0) }
    val catchupPanelVisible = remember { mutableStateOf(false) }
    val catchupFocus = remember { mutableIntStateOf(0) }
    val epgPickerVisible = remember { mutableStateOf(false) }
    val epgPickerChannel = remember { mutableStateOf<XtLiveStream?>(null) }
    val epgPickerFocus = remember { mutableIntStateOf(0) }
    val renamingCategory = remember { mutableStateOf<XtCategory?>(null) }
    val parentalPrompt = remember { mutableStateOf<ParentalPrompt?>(null) }
    val speedTestChannel = remember { mutableStateOf<XtLiveStream?>(null) }
    val searchDialogVisible = remember { mutableStateOf(false) }
    val recentListKey = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    val recentListRows = remember { mutableStateOf<List<LiveAction>>(emptyList()) }
    val catFocus = remember { mutableIntStateOf(0) }
    val swallowLeftUp = remember { mutableStateOf(false) }
    // Held as state rather than read from the parameter, so the handler and openGuide can change
    // it after entry. LiveNowPlaying reads it for the key hint.
    val backToCallerState = remember { mutableStateOf(backToCaller) }
    // The guide grid's cursor, its time axis (start, horizontal scroll in minutes), the time the
    // cursor keeps while moving between rows, and its auto-follow state.
    val guideRow = remember { mutableIntStateOf(0) }
    val guideCol = remember { mutableIntStateOf(0) }
    // Starts the axis on the half-hour boundary counted from the epoch. For example, 10:47:20
    // becomes 10:30:00, because nowMs % 1_800_000 is the 17 min 20 s past it.
    val guideWindowStart = remember { mutableLongStateOf(guideWindowStartFor(System.currentTimeMillis())) }
    val guideScrollMin = remember { mutableIntStateOf(0) }
    // The time the cursor tries to keep when it moves to another channel row. A long tap on a
    // channel also uses it to choose the column.
    val guideFocusTime = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val guideUserMoved = remember { mutableStateOf(false) }
    val guideAutoPausedAt = remember { mutableLongStateOf(0L) }
    val guideAutoRow = remember { mutableIntStateOf(-1) }
    // Starts at the default page size. The handler uses it when it pages through the guide.
    val guidePageRows = remember { mutableIntStateOf(GuideNav.DEFAULT_PAGE_ROWS) }
    // The picture: failure, its hint, the info strip's nonce and the catch-up seek bar.
    val playerFailed = remember { mutableStateOf(false) }
    val errorHint = remember { mutableStateOf<String?>(null) }
    val infoNonce = remember { mutableIntStateOf(0) }
    // Position and length of the catch-up programme for the seek bar. Only the key handler writes
    // them.
    val seekPosMs = remember { mutableLongStateOf(0L) }
    val seekDurMs = remember { mutableLongStateOf(0L) }
    // Each bump shows the seek bar for four seconds through the effect below. The value 0 means it
    // has never been bumped.
    val seekOsdNonce = remember { mutableIntStateOf(0) }
    val seekOsdVisible = remember { mutableStateOf(false) }
    // Captions: the saved live default, this session's choice and the track pinned to a play token.
    val captionPrefs by graph.prefs.liveCaptions.collectAsState(initial = CaptionPrefs())
    // When set, this session's choice wins over the saved live default in the caption reconcile
    // below.
    val captionPrefsOverride = remember { mutableStateOf<CaptionPrefs?>(null) }
    // Pairs a play token with a pinned caption choice. The track callback uses the pin only while
    // its token equals the current playToken, so a pin from an earlier tune is ignored.
    val captionPin = remember { mutableStateOf<Pair<Int, CaptionPin>?>(null) }
    val captionLoadGen = remember { mutableIntStateOf(0) }
    // The playToken at which the device-limit dialog was closed. The dialog stays hidden only
    // while this equals the current token, so closing it hides it for that tune only.
    val deviceLimitDismissedAt = remember { mutableIntStateOf(-1) }

    val sessionUnlocked = graph.parentalSession.unlocked.collectAsState()
    val reminderState = graph.epgReminders.states.collectAsState(initial = EpgReminderState())
    val pictureSettings = graph.prefs.pictureSettings.collectAsState(initial = PictureSettings())
    val clock by graph.prefs.clockSettings.collectAsState(initial = ClockSettings())
    // The permission result is not used here. The launcher is only passed to the key handler,
    // which starts the request.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // A playing channel gets its own resolved picture mode for this account. With nothing playing
    // the default mode applies.
    val pictureMode = vm.playingChannel?.let { pictureSettings.value.resolve(accountKey, it.streamId) }
        ?: pictureSettings.value.defaultMode
    // The picker's row count: for example, 12 loaded categories give 17 rows. This matches the
    // LazyColumn count in LivePanels.
    val catCount = vm.categories.size + FIXED_CATEGORY_ROWS
    // Row 0 of the guide-source picker has the empty id and stands for the provider's own guide.
    // Row i above 0 is epgChannels[i - 1].
    val epgRows = listOf("" to "Provider guide") + vm.epgChannels.map { it.id to it.displayName }
    val rootFocus = remember { FocusRequester() }

    // The first opening: a tune the player was opened with plays fullscreen once it starts;
    // otherwise (or when it can't play) the categories open.
    LaunchedEffect(vm.loading, vm.playToken, vm.error) {
        // Re-runs whenever loading, playToken or error changes, and does nothing after the first
        // decision or while channels still load.
        if (didAutoOpen.value || vm.loading) return@LaunchedEffect
        if (vm.enteredByDeepLink) {
            // For a deep-link entry this returns while nothing plays. didAutoOpen then stays
            // false, so the effect tries again on the next change of its keys and never opens the
            // categories from this branch.
            if (vm.playingChannel == null) return@LaunchedEffect
            vm.consumeDeepLinkEntry()
        } else if (vm.playingChannel == null) {
            categoriesVisible.value = true
        }
        didAutoOpen.value = true
    }
    // The cursor starts on the category the model selected.
    LaunchedEffect(vm.selectedCategoryId, vm.categories) {
        // Runs again when the selection or the category list changes, for example after a reload.
        // The cursor then moves back to the model's selection.
        catFocus.intValue = categoryRowOf(vm, vm.selectedCategoryId)
    }
    // A new tune: fetch its now/next, drop the old failure, and count it towards Recent once it
    // has played long enough.
    LaunchedEffect(vm.playToken) {
        // A new playToken cancels the previous run of this effect, which ends the old tick loop
        // before the new one starts.
        playerFailed.value = false
        vm.loadEpgForCurrent()
        // Each pass reports one more second and re-reads whether a channel plays. The loop stops
        // as soon as onRecentTick returns false.
        while (vm.onRecentTick(playing = vm.playingChannel != null, elapsedMs = 1_000L)) {
            kotlinx.coroutines.delay(1_000L)
        }
    }
    // A failed VLC stream can be retried with OK; any other failure names its cause.
    LaunchedEffect(playerFailed.value, engines.active) {
        // Recomputed when the failure flag or the active engine changes. A failure on a non-VLC
        // engine shows the model's resolution error when it has one, else the generic text.
        errorHint.value = when {
            !playerFailed.value -> null
            engines.active.kind == EngineKind.VLC -> "Press OK to retry"
            else -> vm.playbackResolutionError ?: "Playback failed"
        }
    }
    LaunchedEffect(seekOsdNonce.intValue) {
        // Skips the first composition, when the nonce is still 0.
        if (seekOsdNonce.intValue == 0) return@LaunchedEffect
        // A new nonce cancels the running delay before it can hide the bar, so seeking again
        // within four seconds restarts the four seconds.
        seekOsdVisible.value = true
        kotlinx.coroutines.delay(4_000L)
        seekOsdVisible.value = false
    }
    LaunchedEffect(vm.actionMessage) {
        // Each new message restarts the four-second timer. Only a message still shown when the
        // timer ends is cleared.
        if (vm.actionMessage != null) {
            kotlinx.coroutines.delay(4_000L)
            vm.clearActionMessage()
        }
    }
    // The catch-up panel opens on the most recent programme it can replay.
    LaunchedEffect(vm.catchupList) { catchupFocus.intValue = catchupInitialRow(vm.catchupList, isToday = true) }
    // Focus goes to the root Box once, so keys reach its onPreviewKeyEvent before any child sees
    // them.
    LaunchedEffect(Unit) { rootFocus.requestFocus() }

    // Rebuilt on every composition. State holders pass by reference, so the handler's writes cause
    // recomposition. Plain values such as catCount, epgRows, captionPrefs and pictureMode are the
    // values of this composition.
    val keyHandler = LivePlayerKeyHandler(
        okLongPress, vm, epgRows, nav, vm.movingRow(), catCount, engines,
        guideVisible, guideAutoPausedAt, guideAutoRow, didAutoOpen, programActionsVisible, catchupPanelVisible, epgPickerVisible,
        categoriesVisible, catFocus, renamingCategory, programActionsTitle, programActionsSnapshot, actionFocus, guideRow,
        guideWindowStart, guideCol, isMobile, context, graph, accountKey, sessionUnlocked, scope, parentalPrompt, reminderState,
        notificationPermission, infoNonce, catchupFocus, playerFailed, epgPickerChannel, epgPickerFocus, pictureSettings,
        guideScrollMin, guideFocusTime, guideUserMoved, backToCallerState, recentListKey, recentListRows, captionPrefs,
        captionLoadGen, captionPin, captionPrefsOverride, pictureMode, speedTestChannel, swallowLeftUp, GUIDE_WINDOW_MIN,
        guidePageRows, searchDialogVisible, seekPosMs, seekDurMs, seekOsdNonce, errorHint,
    )

    // The children draw in order, so the picture is at the bottom and the dialogs and action
    // message are on top.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .onPreviewKeyEvent(keyHandler)
            .focusable(),
    ) {
        // The picture, its info strip and the seek bar exist only while a channel plays.
        vm.playingChannel?.let { channel ->
            LiveVideo(
                graph, vm, engines, relay, pictureMode, { playerFailed.value = it },
                {
                    // A new track set gets this token's pinned caption choice, else the default.
                    val pin = captionPin.value?.takeIf { it.first == vm.playToken }?.second
                    // Reconciles the active engine's caption tracks with the session override
                    // (else the saved default) and the pin. Any step other than TurnOff or Select
                    // leaves the current caption as it is.
                    when (val step = CaptionPolicy.reconcile(engines.active.captionTracks(), captionPrefsOverride.value ?: captionPrefs, pin)) {
                        CaptionStep.TurnOff -> engines.active.selectCaption(null)
                        is CaptionStep.Select -> engines.active.selectCaption(step.track.key)
                        else -> Unit
                    }
                },
                // On the phone a tap on the picture does what OK does.
                if (isMobile) Modifier.fillMaxSize().clickable { keyHandler(keyUp(NativeKeyEvent.KEYCODE_DPAD_CENTER)) }
                else Modifier.fillMaxSize(),
            )
            // The strip gets the current error hint and the key hint for the back target.
            LiveNowPlaying(vm, channel, errorHint.value, backToCallerState.value, Modifier.align(Alignment.BottomStart))
            // The seek bar shows only for catch-up, and only while its four-second window is open.
            if (vm.isCatchup && seekOsdVisible.value) LiveSeekBar(seekPosMs.longValue, seekDurMs.longValue, Modifier.align(Alignment.TopCenter))
        }
        when {
            // While channels load, only this text shows, whatever the panel flags say.
            vm.loading -> Text(
                "Loading channels…",
                color = Color.White,
                modifier = Modifier.align(Alignment.Center),
            )
            // The two panels share one overlay, so they show when either the categories or the
            // guide is open. The taps below set the cursor and flags as the remote would, then
            // send OK (pick) or MENU (long press) to the handler.
            categoriesVisible.value || guideVisible.value -> LivePanels(
                vm = vm,
                guideOpen = guideVisible.value,
                catFocus = catFocus.intValue,
                chFocus = guideRow.intValue,
                onPickCategory = { row ->
                    catFocus.intValue = row; guideVisible.value = false; categoriesVisible.value = true
                    keyHandler(keyUp(NativeKeyEvent.KEYCODE_DPAD_CENTER))
                },
                onLongPickCategory = { row ->
                    catFocus.intValue = row; guideVisible.value = false; categoriesVisible.value = true
                    keyHandler(keyUp(NativeKeyEvent.KEYCODE_MENU))
                },
                onPickChannel = { index ->
                    guideVisible.value = true; guideRow.intValue = index
                    keyHandler(keyUp(NativeKeyEvent.KEYCODE_DPAD_CENTER))
                },
                onLongPickChannel = { index ->
                    guideVisible.value = true; guideRow.intValue = index
                    guideCol.intValue = cellAt(
                        vm.activeChannels.getOrNull(index)?.let { guideCells(vm.guideEpg[it.streamId], guideWindowStart.longValue) }.orEmpty(),
                        guideFocusTime.longValue,
                    )
                    keyHandler(keyUp(NativeKeyEvent.KEYCODE_MENU))
                },
                guideCol = guideCol.intValue,
                windowStart = guideWindowStart.longValue,
                scrollMin = guideScrollMin.intValue,
                isMobile = isMobile,
            )
        }
        // The first item is the title, so action row i is list item i + 1.
        if (programActionsVisible.value) LiveSidePanel(Modifier.align(Alignment.CenterEnd), actionFocus.intValue) {
            item { ProgramActionTitle(programActionsTitle.value) }
            val rows = programActionsSnapshot.value
            // Each row gets the whole snapshot and the cursor, so it can draw its own focus.
            items(rows.size) { PopupActionItem(it, rows, actionFocus.intValue, isMobile) }
        }
        // The title, plus a loading or error line when one applies, comes before the programme
        // rows.
        if (catchupPanelVisible.value) LiveSidePanel(Modifier.align(Alignment.CenterEnd), catchupFocus.intValue) {
            item { ProgramActionTitle("Catch-up: " + vm.catchupChannel?.name.orEmpty()) }
            when {
                vm.catchupListLoading -> item { ProgramActionTitle("Loading…") }
                vm.catchupListError != null -> item { ProgramActionTitle(vm.catchupListError.orEmpty()) }
            }
            // A tap moves the cursor to the row and then acts as OK on it.
            val row = CatchupPanelItemContent(vm.catchupList, catchupFocus.intValue, isMobile) { index ->
                catchupFocus.intValue = index
                keyHandler(keyUp(NativeKeyEvent.KEYCODE_DPAD_CENTER))
            }
            items(vm.catchupList.size) { row(this, it) }
        }
        // Shown only when a channel is set and the picker flag is on. Clearing either hides the
        // panel.
        epgPickerChannel.value?.takeIf { epgPickerVisible.value }?.let { channel ->
            LiveSidePanel(Modifier.align(Alignment.CenterEnd), epgPickerFocus.intValue) {
                item { ProgramActionTitle("Guide source: " + channel.name) }
                if (vm.epgChannelsLoading) item { ProgramActionTitle("Loading…") }
                // The row matching the channel's current guide tag is marked. A tap moves the
                // cursor there and sends OK.
                val row = EpgPickerPanelItem(epgRows, vm.currentEpgTag(channel.streamId), epgPickerFocus.intValue, isMobile) { index ->
                    epgPickerFocus.intValue = index
                    keyHandler(keyUp(NativeKeyEvent.KEYCODE_DPAD_CENTER))
                }
                items(epgRows.size) { row(this, it) }
            }
        }
        // Clock position keys other than the three listed fall back to the top-right corner.
        if (clock.enabled) LiveClock(clock, Modifier.align(
            when (clock.position) {
                ClockPosition.TOP_LEFT.key -> Alignment.TopStart
                ClockPosition.BOTTOM_LEFT.key -> Alignment.BottomStart
                ClockPosition.BOTTOM_RIGHT.key -> Alignment.BottomEnd
                else -> Alignment.TopEnd
            },
        ))
        // Saving always closes the dialog. The guide opens only when vm.search returns true.
        if (searchDialogVisible.value) {
            TvTextEditDialog(
                initial = vm.searchQuery,
                title = "Search channels",
                numeric = false,
                onSave = { query ->
                    searchDialogVisible.value = false
                    if (vm.search(query)) {
                        // openGuide sets up the guide's axis, cursor and flags. The next line then
                        // puts the cursor on the first result row.
                        openGuide(
                            vm, guideWindowStart, guideScrollMin, guideFocusTime, guideRow, guideCol, guideUserMoved, guideAutoPausedAt,
                            guideAutoRow, guideVisible, categoriesVisible, backToCallerState,
                        )
                        guideRow.intValue = 0
                    }
                },
                onDismiss = { searchDialogVisible.value = false },
            )
        }
        // A name that trims to empty, such as three spaces, is passed as null. The hint describes
        // that as going back to the provider's name.
        renamingCategory.value?.let { category ->
            TvTextEditDialog(
                initial = category.name,
                title = "Rename category",
                numeric = false,
                onSave = { name ->
                    renamingCategory.value = null
                    vm.renameCategory(category.id, name.trim().ifEmpty { null })
                },
                onDismiss = { renamingCategory.value = null },
                hint = vm.categoryProviderName(category.id)?.let { "Leave empty for the provider's name, $it." },
            )
        }
        // Both flows start as null and false, so until the PIN loads, onVerify returns false for
        // any input.
        parentalPrompt.value?.let { prompt ->
            val pin by graph.parental.pin.collectAsState(initial = null)
            val scramble by graph.parental.scramblePad.collectAsState(initial = false)
            // The cooldown is read on each composition of the dialog. Each wrong PIN is reported
            // to the session, which feeds that cooldown.
            PinDialog(
                title = prompt.title,
                mode = prompt.mode,
                prompt = prompt.subtitle,
                cooldownMillis = graph.parentalSession.cooldownRemainingMs(),
                shuffle = scramble,
                onDismiss = { parentalPrompt.value = null; prompt.onCancel() },
                onVerify = { input -> pin?.verify(input) == true },
                onVerified = {
                    parentalPrompt.value = null
                    graph.parentalSession.unlock()
                    prompt.onVerified()
                },
                onWrongPin = { graph.parentalSession.registerFailure() },
                onCreated = { parentalPrompt.value = null; prompt.onCreated(it) },
            )
        }
        // With no speed-test source the request is dropped at once, which hides the dialog.
        speedTestChannel.value?.let { channel ->
            val source = vm.speedTestSource
            if (source == null) speedTestChannel.value = null
            else key(channel) {
                val tester = remember { SpeedTester() }
                // Two steps (channel, internet), or three when the model supports a relay. The
                // relay step measures the relay URL for the same channel.
                val steps = remember {
                    listOf(
                        channelStep(graph, tester, source, channel.name) { vm.speedTestUrl(channel) },
                        internetStep(graph, tester),
                    ) + if (vm.supportsRelay) listOf(channelStep(graph, tester, source, "${channel.name} (relay)") { vm.resolveRelayUrl(channel) })
                    else emptyList()
                }
                SpeedTestDialog("Speed test to ${channel.name}", steps, ::channelOrInternetVerdict) { speedTestChannel.value = null }
            }
        }
        // Needs a device limit from the model, a failed playback, and no close already recorded
        // for this playToken.
        vm.playbackDeviceLimit?.takeIf { playerFailed.value && deviceLimitDismissedAt.intValue != vm.playToken }?.let { limit ->
            CloudTvDeviceLimitDialog(
                limit = limit.limit,
                devices = limit.devices,
                onRemove = { vm.removeRegisteredDevice(it.uuid) },
                onRemoved = { deviceLimitDismissedAt.intValue = vm.playToken; vm.reloadPlaying() },
                onDismiss = { deviceLimitDismissedAt.intValue = vm.playToken; vm.clearPlaying() },
            )
        }
        // The model's profile list, when present, drives this dialog. Both the pick and the
        // dismiss go straight to the model.
        vm.profilePick?.let { profiles ->
            CloudTvProfilePickerDialog(
                profiles = profiles,
                accountName = vm.profilePickAccountName.orEmpty(),
                onPick = vm::chooseProfile,
                onDismiss = vm::dismissProfilePick,
            )
        }
        // The timer effect above clears this message four seconds after it appears.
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

/** A list panel at the screen's side, over the guide or the picture: the action sheet, the
 *  catch-up programmes, the guide sources. Its title scrolls away so the row at [focus] stays in
 *  view. */
@Composable
private fun LiveSidePanel(modifier: Modifier, focus: Int, content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) {
    // Each side panel gets its own list state. It scrolls to list item [focus] whenever the cursor
    // moves.
    val state = rememberLazyListState()
    LaunchedEffect(focus) { state.animateScrollToItem(focus) }
    LazyColumn(
        state = state,
        modifier = modifier
            .width(360.dp)
            .fillMaxHeight()
            .background(Color.Black.copy(alpha = 0.9f))
            .padding(vertical = 12.dp),
        content = content,
    )
}

/** The catch-up seek bar: where the programme is and how long it runs. */
@Composable
private fun LiveSeekBar(posMs: Long, durMs: Long, modifier: Modifier) {
    // Hours are not wrapped: 3_725_000 ms gives 1:02:05, and 90_000_000 ms gives 25:00:00.
    fun clock(ms: Long) = "%d:%02d:%02d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60)
    Column(modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f)).padding(16.dp)) {
        // A zero length gives an empty bar instead of dividing by zero. A position of 900_000 in
        // 3_600_000 fills a quarter.
        LinearProgressIndicator(progress = { if (durMs > 0) posMs.toFloat() / durMs else 0f }, modifier = Modifier.fillMaxWidth())
        Text(clock(posMs) + " / " + clock(durMs), color = Color.White)
    }
}

/** The on-screen clock Settings › Playback sets up, ticking with the wall clock each minute. */
@Composable
private fun LiveClock(settings: ClockSettings, modifier: Modifier) {
    // Starts at composition time. The ticker writes later times into this state, and each write
    // recomposes the text.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // The Unit key starts the ticker once for as long as the clock stays in composition.
    LaunchedEffect(Unit, block = ClockOverlayTicker(now))
    Text(
        formatClock(now.value),
        color = Color.White,
        fontSize = when (settings.size) {
            // Size keys other than small and large give the middle size, 22 sp.
            ClockSize.SMALL.key -> 16.sp
            ClockSize.LARGE.key -> 32.sp
            else -> 22.sp
        },
        modifier = modifier
            .padding(16.dp)
            .alpha(
                when (settings.transparency) {
                    // Transparency keys other than semi and clear draw the clock fully opaque.
                    ClockTransparency.SEMI.key -> 0.6f
                    ClockTransparency.CLEAR.key -> 0.3f
                    else -> 1f
                },
            ),
    )
}

/** The two side panels: categories (with the fixed rows) and the selected category's channels. */
@Composable
private fun LivePanels(
    vm: LivePlayerViewModel,
    guideOpen: Boolean,
    catFocus: Int,
    chFocus: Int,
    onPickCategory: (Int) -> Unit,
    onLongPickCategory: (Int) -> Unit,
    onPickChannel: (Int) -> Unit,
    onLongPickChannel: (Int) -> Unit,
    guideCol: Int,
    windowStart: Long,
    scrollMin: Int,
    isMobile: Boolean,
) {
    // Each panel keeps its own scroll state, so the category list and the channel list scroll
    // apart.
    val catState = rememberLazyListState()
    val chState = rememberLazyListState()
    // Keep the D-pad cursor on screen.
    LaunchedEffect(catFocus) { catState.animateScrollToItem(catFocus.coerceAtLeast(0)) }
    // Skipped for an empty list, since coerceIn(0, -1) throws when the upper bound is below the
    // lower one. Otherwise the cursor is clamped into the list.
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
        val categoryRow = CategoryItemContent(vm, if (!guideOpen) catFocus else -1, isMobile, onPickCategory, onLongPickCategory)
        // Its item count equals catCount in LivePlayerScreen, so the key handler's row range
        // matches the drawn rows.
        LazyColumn(Modifier.weight(0.4f).fillMaxHeight(), state = catState) {
            items(vm.categories.size + FIXED_CATEGORY_ROWS) { categoryRow(this, it) }
        }
        Column(Modifier.weight(0.6f).fillMaxHeight()) {
            val message = vm.error
            when {
                // The model's error shows only when the category has no channels. With channels
                // listed, the error stays hidden.
                vm.categoryLoading -> Text("Loading…", color = Color.White, modifier = Modifier.padding(12.dp))
                vm.activeChannels.isEmpty() && message != null ->
                    Text(message, color = Color.White, modifier = Modifier.padding(12.dp))
            }
            // The guide grid: one row per channel, its programmes on the time axis.
            BoxWithConstraints(Modifier.fillMaxWidth().fillMaxHeight()) {
                // Layout in pixels. At 1000 px, the channel column takes 300 px and each minute
                // gets 700 / 120 ≈ 5.83 px.
                val width = constraints.maxWidth.toFloat()
                val channelCol = width * 0.3f
                val pxPerMin = (width - channelCol) / GUIDE_WINDOW_MIN
                // The visible axis starts scrollMin minutes after the window start. For example, a
                // scroll of 30 shows 11:00 onward for a 10:30 window.
                val viewStart = windowStart + scrollMin * 60_000L
                val now = System.currentTimeMillis()
                // The value -1 marks no row, so no channel row shows the cursor while the
                // categories hold the keys.
                val guideRow = if (guideOpen) chFocus else -1
                // The row of the channel being moved. It is null when nothing moves or that
                // channel is not in this list.
                val movingRow = vm.movingStreamId?.let { id -> vm.activeChannels.indexOfFirst { it.streamId == id } }
                    ?.takeIf { it >= 0 }
                // One list for the row count, the keys and the rows: the list can change between
                // this composition and the lazy column's measure.
                val channels = vm.activeChannels
                val row = GuideChromeRowItem(
                    channels, vm, windowStart, viewStart, guideRow, movingRow, guideCol, now,
                    channelCol, pxPerMin, GUIDE_WINDOW_MIN, isMobile, onPickChannel, onLongPickChannel,
                )
                Column {
                    GuideTimeHeader(viewStart, channelCol, pxPerMin)
                    LazyColumn(Modifier.fillMaxWidth().fillMaxHeight(), state = chState) {
                        // Items are keyed by streamId, so each channel keeps its item state when
                        // the list reorders.
                        items(channels.size, key = { "ch:" + channels[it].streamId }) { row(this, it) }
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
        // There are GUIDE_WINDOW_MIN / 30 = 4 marks, at 0, 30, 60 and 90 minutes. At 5.83 px per
        // minute they sit at about 300, 475, 650 and 825 px.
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
    // A number of 0 or less is left out. Channel 7, locked and a favourite, named News, gives "7
    // 🔒 ★ News".
    if (channel.num > 0) append(channel.num).append("  ")
    if (vm.isLocked(channel)) append("🔒 ")
    if (vm.isFavorite(channel.streamId)) append("★ ")
    append(channel.name)
}

/** The info strip over the picture: channel, now/next (or the catch-up programme) and the
 *  error hint with the key hint. */
@Composable
private fun LiveNowPlaying(
    vm: LivePlayerViewModel,
    channel: XtLiveStream,
    errorHint: String?,
    backToCaller: Boolean,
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
        // For catch-up, nowProgram is labelled as the catch-up programme. Otherwise it is the
        // current live programme, shown with its start and stop clock times.
        vm.nowProgram?.let {
            Text(
                (if (vm.isCatchup) "Catch-up: " else "Now: ") + it.title + "  " + formatClock(it.startMs) + "–" + formatClock(it.stopMs),
                color = Color.White,
                maxLines = 1,
            )
        }
        // The next programme is dimmed and has no times.
        vm.nextProgram?.let { Text("Next: " + it.title, color = Color.White.copy(alpha = 0.7f), maxLines = 1) }
        // The hint set by the failure effect in LivePlayerScreen, drawn in the theme's error
        // colour.
        errorHint?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The key hint depends on catch-up, on the recall channel's name when there is one, and on
        // whether Back returns to the caller.
        Text(
            FullscreenKeys.hint(vm.isCatchup, vm.recallChannel?.name, backToCaller),
            color = Color.White.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
