/*
 * Shows a series details screen for TV and mobile. A view model keyed by source, account and id
 * supplies the plot, episodes, progress, cast and favorite state, and an optional per-series
 * engine view model adds a player picker. The screen builds one lazy list: a header, actions and
 * tabs, then either the cast or the selected season's episodes, with dialogs for choosing the
 * season and the engine. Every play request goes through startEpisode, which shares two flags with
 * a lifecycle observer: starting blocks overlapping starts, and resumePending blocks new starts
 * until the screen sees ON_RESUME again. lambda6, lambda7 and lambda8 repeat the play and
 * list-building steps, with each dependency passed in as a parameter.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.tv.material3.ListItem
import androidx.tv.material3.Text
import com.solrivia.app.AppGraph
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.playback.VodEngineViewModel
import com.solrivia.app.playback.engine.VodEngineKey
import com.solrivia.app.playback.engine.VodEngineKeys
import com.solrivia.app.ui.mode.LocalIsMobile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Composes the whole screen for one series, identified by source, optional accountKey and id;
 * controller is used only when an episode is handed to vm.play.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SeriesScreen(
    graph: AppGraph,
    controller: NavController,
    source: String,
    accountKey: String?,
    id: String,
) {
    // The key joins source, account and id, so each series gets its own SeriesViewModel in the
    // store; a null accountKey becomes the text "null" in the key. The factory ignores modelClass
    // and always builds a SeriesViewModel.
    val vm: SeriesViewModel = viewModel(
        key = "$source/$accountKey/$id",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SeriesViewModel(graph, source, accountKey, id) as T
        },
    )
    val isMobile = LocalIsMobile.current

    // Per-series engine view model, keyed by the engine scope.
    val engineKey = vm.seriesEngineKey
    // engineVm is null when the series has no engine key or scope, and the engine button and
    // picker are then left out. Because the key is built from the scope alone, series that share a
    // scope share one VodEngineViewModel.
    val engineVm = engineKey?.scope?.let { engineScope ->
        viewModel<VodEngineViewModel>(
            key = "vodEngine:$engineScope",
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    VodEngineViewModel(graph, engineScope) as T
            },
        )
    }
    val enginePickerOpen = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // starting stays true while a start coroutine runs. resumePending is set just before vm.play
    // and is cleared only at ON_RESUME, so taps made while leaving for the player are ignored.
    val starting = remember { mutableStateOf(false) }
    val resumePending = remember { mutableStateOf(false) }
    // Keyed on lifecycle, so the observer is registered again if the owner changes and is always
    // removed on dispose. A newly added observer is brought up to the current state, so vm.onEnter
    // also runs on first display, not only when the screen comes back.
    DisposableEffect(lifecycle) {
        val cb = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) {
                // Clearing the flag here is what lets playback start again after returning from
                // the player.
                resumePending.value = false
                vm.onEnter()
            }
        }
        lifecycle.addObserver(cb)
        onDispose { lifecycle.removeObserver(cb) }
    }

    // Starts playback once (see startEpisode).
    fun start(pick: () -> EpisodeRow?) =
        startEpisode(scope, starting, resumePending, engineVm, vm, lifecycle, controller, pick)

    // playRow always plays the tapped row. playFromTarget defers its choice until pick() runs
    // inside startEpisode, after progress has been awaited, so it sees fresh progress.
    val playRow: (EpisodeRow) -> Unit = { row -> start { row } }
    val playFromTarget: () -> Unit = {
        start { SeasonList.playTarget(vm.episodes, vm.progress)?.row }
    }

    val seasonPickerOpen = remember { mutableStateOf(false) }
    val playFocus = remember { FocusRequester() }
    val seasonFocus = remember { FocusRequester() }
    val episodesTabFocus = remember { FocusRequester() }
    val castTabFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Runs on TV only, once loading has finished and focus is still pending. Scrolling to item 0
    // first makes sure the Play button is composed before focus is requested. The flag is cleared
    // only when the request succeeds; otherwise it stays set.
    LaunchedEffect(vm.loading, vm.focusPending) {
        if (isMobile || vm.loading || !vm.focusPending) return@LaunchedEffect
        listState.scrollToItem(0)
        if (playFocus.requestFocusRetrying()) vm.focusPending = false
    }

    // Reads false until the favorite flow emits its first value.
    val saved = vm.isFavorite.collectAsState(initial = false)
    val seasons = SeasonList.groups(vm.episodes)
    // Falls back to the first season when selectedSeason matches no group; it is null only when
    // there are no episodes.
    val selected = seasons.firstOrNull { it.season == vm.selectedSeason } ?: seasons.firstOrNull()
    val playTarget = SeasonList.playTarget(vm.episodes, vm.progress)
    val hasCast = vm.cast.isNotEmpty()
    // With no cast the Episodes tab is forced even if vm.tab is CAST, so a hidden Cast tab can
    // never leave the list body empty.
    val tab = if (hasCast) vm.tab else SeriesTab.EPISODES
    val tabsFirst = if (tab == SeriesTab.CAST) castTabFocus else episodesTabFocus

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn first inside the Box, so the list is drawn over the backdrop.
        DetailsBackdrop(vm.backdrops, vm.cover, vm.imageHeaders)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                horizontal = if (isMobile) 12.dp else 40.dp,
                vertical = if (isMobile) 12.dp else 16.dp,
            ),
        ) {
            item(key = "header") {
                Column {
                    Text(
                        text = vm.plot,
                        color = Palette.TextResting,
                        fontSize = 16.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    DetailMeta(vm.details)
                    // The credits line is left out entirely when creditLine returns null.
                    val credits = vm.details.creditLine()
                    if (credits != null) {
                        Text(
                            text = credits,
                            color = Palette.TextMuted,
                            fontSize = 16.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }

            if (vm.loading) {
                item(key = "loading") {
                    Text("Loading…", color = Palette.TextMuted, fontSize = 16.sp)
                }
                // Ends the list builder early, so while loading only the header and the loading
                // text appear: no actions, tabs or episodes.
                return@LazyColumn
            }

            // The actions, engine message and tab rows are added only when the series has a
            // non-blank name.
            if (vm.name.isNotBlank()) {
                item(key = "actions") {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // With no play target the button is disabled and reads "No episodes".
                        // playFocus here is the target of the initial-focus effect above.
                        FilledButton(
                            text = if (playTarget == null) "No episodes" else "▶ Play",
                            enabled = playTarget != null,
                            onClick = playFromTarget,
                            modifier = Modifier.focusRequester(playFocus),
                        )
                        // A season switcher only makes sense with more than one season;
                        // seasonFocus lets focus return here after the picker closes.
                        if (seasons.size > 1 && selected != null) {
                            OutlineButton(
                                text = SeasonList.label(selected.season),
                                onClick = { seasonPickerOpen.value = true },
                                modifier = Modifier.focusRequester(seasonFocus),
                            )
                        }
                        if (engineVm != null && engineKey != null) {
                            EnginePlayButton(engineVm, engineKey) { enginePickerOpen.value = true }
                        }
                        OutlineButton(
                            text = if (saved.value) "★ In favorites" else "☆ Add favorite",
                            accent = saved.value,
                            onClick = { vm.toggleFavorite() },
                        )
                    }
                }

                // Added only when an engine view model exists and currently has a message.
                engineVm?.message?.let { msg ->
                    item(key = "vodMessage") {
                        Text(
                            text = msg,
                            color = Palette.TextSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                item(key = "tabs") {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.focusProperties { enter = { tabsFirst } },
                    ) {
                        OutlineButton(
                            text = "Episodes",
                            accent = tab == SeriesTab.EPISODES,
                            onClick = { vm.tab = SeriesTab.EPISODES },
                            modifier = Modifier.focusRequester(episodesTabFocus),
                        )
                        if (hasCast) {
                            OutlineButton(
                                text = "Cast",
                                accent = tab == SeriesTab.CAST,
                                onClick = { vm.tab = SeriesTab.CAST },
                                modifier = Modifier.focusRequester(castTabFocus),
                            )
                        }
                    }
                }
            }

            if (tab == SeriesTab.CAST) {
                item(key = "cast") {
                    CastRow(cast = vm.cast, expandable = isMobile, compact = isMobile, headers = vm.imageHeaders)
                }
            } else if (selected != null) {
                // The season title follows the same more-than-one-season rule as the season
                // button.
                if (seasons.size > 1) {
                    item(key = "seasonTitle") {
                        androidx.compose.material3.Text(
                            text = SeasonList.label(selected.season),
                            color = Palette.TextResting,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // Keys combine season and index, so they are unique within the shown season but
                // follow position rather than episode identity.
                items(
                    count = selected.episodes.size,
                    key = { index -> "ep-${selected.season}-$index" },
                ) { index ->
                    val row = selected.episodes[index]
                    // Trailing text example: positionMs 1_500_000 and durationMs 2_700_000 give
                    // stop 1500 and dur 2700, shown as "25/45 min". With no progress past one
                    // second or no duration, it falls back to durationLabel, or an empty string.
                    // Integer division means a 50-second stop shows "0/45 min".
                    ListItem(
                        selected = false,
                        onClick = { playRow(row) },
                        headlineContent = {
                            // Mobile: always render the full episode title (no truncation)
                            Text(
                                text = row.title,
                                maxLines = if (isMobile) Int.MAX_VALUE else 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        trailingContent = {
                            val stop = (vm.progress[row.key]?.positionMs ?: 0L) / 1000
                            val dur = row.durationMs?.div(1000)
                            Text(
                                if (stop > 0 && dur != null) "${stop / 60}/${dur / 60} min"
                                else SeasonList.durationLabel(row.durationMs) ?: "",
                                color = Palette.TextMuted,
                                maxLines = 1,
                            )
                        },
                    )
                }
            } else if (vm.error == null) {
                // Shown only when there is no error, so an error state adds nothing here.
                item(key = "noEpisodes") {
                    Text("No episodes", color = Palette.TextMuted, fontSize = 20.sp)
                }
            }
        }
        if (seasonPickerOpen.value) {
            SeasonPickerDialog(
                seasons.map { it.season },
                selected?.season,
                { season ->
                    vm.pickSeason(season)
                    // Switching back to Episodes makes sure the newly picked season is actually
                    // visible.
                    vm.tab = SeriesTab.EPISODES
                    seasonPickerOpen.value = false
                },
                { seasonPickerOpen.value = false },
            )
            // Return focus to the season button once the picker closes.
            DisposableEffect(Unit) {
                // onDispose runs when the dialog leaves composition, whether a season was picked
                // or the dialog was dismissed. The request is launched on the screen's scope
                // because this effect's own composition is going away. TV only.
                onDispose {
                    if (!isMobile) scope.launch { seasonFocus.requestFocusRetrying() }
                }
            }
        }
        if (enginePickerOpen.value && engineKey != null && engineVm != null) {
            // The dialog is given the override currently in effect for this series key, taken from
            // the engine config.
            val override = VodEngineKeys.effectiveOverride(engineVm.config, engineKey)
            EnginePickerDialog(
                "Player for this series",
                false,
                override,
                { enginePickerOpen.value = false },
            ) { pick ->
                val epKeys = vm.episodes.mapNotNull { it.playback.engineKey }
                engineVm.setItemEngine(engineKey, pick, true, vm.name, epKeys)
                enginePickerOpen.value = false
            }
        }
    }
}

// Starts playback once: waits for pending engine writes and progress, and for
// the screen to be resumed (at most a second) before opening the player.
internal fun startEpisode(
    scope: CoroutineScope,
    starting: MutableState<Boolean>,
    resumePending: MutableState<Boolean>,
    engineVm: VodEngineViewModel?,
    vm: SeriesViewModel,
    lifecycle: Lifecycle,
    controller: NavController,
    pick: () -> EpisodeRow?,
) {
    // Either flag drops the call: repeated taps while a start is running, and taps after
    // navigating to the player until the next ON_RESUME.
    if (starting.value || resumePending.value) return
    // Set synchronously before launching, so a second call in the same frame already sees it.
    starting.value = true
    scope.launch {
        try {
            // Engine writes are awaited first, then progress, so the player opens with the saved
            // engine choice and pick() sees the latest positions.
            engineVm?.awaitPendingWrites()
            vm.awaitProgress()
            // Only a screen that is STARTED but not yet RESUMED waits, up to 1000 ms.
            // withTimeoutOrNull returns null on timeout instead of throwing, so the check below
            // decides. Any other state skips the wait.
            if (lifecycle.currentState == Lifecycle.State.STARTED) {
                withTimeoutOrNull(1_000) {
                    lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
                }
            }
            // Picks only after all the waits, so a pick that depends on progress uses current
            // data.
            val row = pick()
            // If the screen never reached RESUMED, or pick() returned null, nothing plays and only
            // starting is reset.
            if (row != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // Set before play, so the block holds from the moment navigation starts until
                // ON_RESUME clears it.
                resumePending.value = true
                vm.play(row, controller)
            }
        } finally {
            // Runs on success, cancellation or exception, so starting can never stay stuck at
            // true.
            starting.value = false
        }
    }
}

/** Plays the tapped episode row (the episode list's click). */
internal fun lambda6(
    scope: CoroutineScope,
    starting: MutableState<*>,
    resumePending: MutableState<*>,
    engineVm: VodEngineViewModel,
    vm: SeriesViewModel,
    lifecycle: Lifecycle,
    controller: NavController,
    row: EpisodeRow,
) {
    // The casts assume both states hold Boolean values. Unlike startEpisode's parameter, engineVm
    // is non-null here.
    @Suppress("UNCHECKED_CAST")
    startEpisode(
        scope, starting as MutableState<Boolean>, resumePending as MutableState<Boolean>,
        engineVm, vm, lifecycle, controller,
    ) { row }
}

/** Plays the series' play target (the Play button). */
internal fun lambda7(
    vm: SeriesViewModel,
    scope: CoroutineScope,
    starting: MutableState<*>,
    resumePending: MutableState<*>,
    engineVm: VodEngineViewModel,
    lifecycle: Lifecycle,
    controller: NavController,
) {
    // As in playFromTarget, the play target is chosen inside startEpisode after the waits, not
    // when the button is pressed.
    @Suppress("UNCHECKED_CAST")
    startEpisode(
        scope, starting as MutableState<Boolean>, resumePending as MutableState<Boolean>,
        engineVm, vm, lifecycle, controller,
    ) { SeasonList.playTarget(vm.episodes, vm.progress)?.row }
}

/**
 * The series list built from its item classes: header, engine message, actions, tabs, then the
 * cast or the shown season's title and episodes.
 */
internal fun lambda8(
    vm: SeriesViewModel,
    vodVm: VodEngineViewModel,
    tab: SeriesTab,
    shown: SeasonGroup,
    groups: List<*>,
    target: PlayTarget,
    playTarget: () -> Unit,
    playFocus: FocusRequester,
    seasonFocus: FocusRequester,
    seriesKey: VodEngineKey,
    graph: AppGraph,
    showSeasonPicker: MutableState<*>,
    isFav: State<*>,
    embyStored: State<*>,
    showPlayerDialog: MutableState<*>,
    selectedTabFocus: FocusRequester,
    episodesTabFocus: FocusRequester,
    showCast: Boolean,
    castTabFocus: FocusRequester,
    isMobile: Boolean,
    playRow: Function1<*, *>,
    listScope: LazyListScope,
) {
    // playRow arrives untyped and is cast to the episode-click signature expected by
    // SeriesScreenEpisodeItem.
    @Suppress("UNCHECKED_CAST")
    val onRow = playRow as (EpisodeRow) -> Unit
    // Unlike SeriesScreen, this builder has no loading or blank-name checks: the header, actions
    // and tabs are always added, and the item keys match the ones SeriesScreen uses.
    listScope.item(key = "header") { SeriesHeaderItem(vm) }
    // The message item is added only when vodVm has a message; SeriesMessageItem(it) returns the
    // item content directly.
    vodVm.message?.let { listScope.item(key = "vodMessage", content = SeriesMessageItem(it)) }
    @Suppress("UNCHECKED_CAST")
    listScope.item(
        key = "actions",
        content = SeriesActionsItem(
            target, playTarget, playFocus, groups as List<SeasonGroup>, shown, seasonFocus, vm,
            seriesKey, graph, vodVm, showSeasonPicker as MutableState<Boolean>,
            isFav as State<Boolean>, embyStored as State<EmbyAccount?>,
            showPlayerDialog as MutableState<Boolean>,
        ),
    )
    // selectedTabFocus plays the role of tabsFirst in SeriesScreen, the focus target when entering
    // the tab row.
    listScope.item(
        key = "tabs",
        content = SeriesTabsItem(selectedTabFocus, tab, episodesTabFocus, vm, showCast, castTabFocus),
    )
    if (tab == SeriesTab.CAST) {
        listScope.item(key = "cast") { SeriesScreenCastItem(vm, isMobile) }
    } else {
        // As in SeriesScreen, the season title appears only with more than one season group, and
        // episode keys combine season and index.
        if (groups.size > 1) listScope.item(key = "seasonTitle") { SeriesScreenSeasonTitle(shown) }
        listScope.items(count = shown.episodes.size, key = { "ep-${shown.season}-$it" }) {
            SeriesScreenEpisodeItem(shown, vm, isMobile, onRow, it)
        }
    }
}
