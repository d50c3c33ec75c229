package com.solrivia.app.ui.live

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.reminders.EpgReminderDelivery
import com.solrivia.app.data.reminders.EpgReminderState
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.playback.CaptionPin
import com.solrivia.app.playback.CaptionPolicy
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.playback.CaptionStep
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.PictureSettings
import com.solrivia.app.playback.engine.LiveEngineHost
import com.solrivia.app.ui.common.PinDialogMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// The live player's actions behind LivePlayerKeyHandler: opening the guide and the categories,
// the action sheets (a guide programme, the playing channel, a category), catch-up seeking and
// captions. Each takes the screen's state holders it changes.

/** One row of an action sheet: its label and what OK on it does. */
internal typealias LiveAction = Pair<String, () -> Unit>

/**
 * Opens the guide in place of the categories, on the playing channel's row at the programme on
 * air, with the time axis at the half hour before now; a channel played from it then fills the
 * screen. Once the user has been to the guide, Back and ◀ no longer return to the caller that
 * opened the player.
 */
internal fun openGuide(
    vm: LivePlayerViewModel,
    guideWindowStart: MutableState<Long>,
    guideScrollMin: MutableIntState,
    guideFocusTime: MutableState<Long>,
    guideRow: MutableIntState,
    guideCol: MutableIntState,
    guideUserMoved: MutableState<Boolean>,
    guideAutoPausedAt: MutableLongState,
    guideAutoRow: MutableIntState,
    guideVisible: MutableState<Boolean>,
    categoriesVisible: MutableState<Boolean>,
    backToCaller: MutableState<Boolean>,
) {
    val now = System.currentTimeMillis()
    guideWindowStart.value = guideWindowStartFor(now)
    guideScrollMin.intValue = 0
    guideFocusTime.value = now
    guideRow.intValue = vm.playingIndex.coerceAtLeast(0)
    guideCol.intValue = cellAt(
        vm.activeChannels.getOrNull(guideRow.intValue)?.let { guideCells(vm.guideEpg[it.streamId], guideWindowStart.value) }.orEmpty(),
        now,
    )
    guideUserMoved.value = false
    guideAutoPausedAt.longValue = 0L
    guideAutoRow.intValue = -1
    guideVisible.value = true
    categoriesVisible.value = false
    backToCaller.value = false
}

/** Back (or ◀ at the first programme) leaves the guide for the categories beside it. */
@Suppress("UNUSED_PARAMETER")
internal fun backToCategories(
    engines: LiveEngineHost,
    vm: LivePlayerViewModel,
    guideVisible: MutableState<Boolean>,
    categoriesVisible: MutableState<Boolean>,
) {
    guideVisible.value = false
    categoriesVisible.value = true
}

/**
 * OK on a categories row: Search asks for the query, Multi-Screen opens its own screen, any other
 * row selects its channels and opens the guide on them.
 */
internal fun activateCategory(
    nav: NavController,
    accountKey: String,
    vm: LivePlayerViewModel,
    searchDialogVisible: MutableState<Boolean>,
    guideWindowStart: MutableState<Long>,
    guideScrollMin: MutableIntState,
    guideFocusTime: MutableState<Long>,
    guideRow: MutableIntState,
    guideCol: MutableIntState,
    guideUserMoved: MutableState<Boolean>,
    guideAutoPausedAt: MutableLongState,
    guideAutoRow: MutableIntState,
    guideVisible: MutableState<Boolean>,
    categoriesVisible: MutableState<Boolean>,
    backToCaller: MutableState<Boolean>,
    index: Int,
) {
    when (index) {
        3 -> { searchDialogVisible.value = true; return }
        4 -> { nav.navigate("multiview/$accountKey"); return }
    }
    vm.selectCategory(categoryIdAt(vm, index), prefetchEpg = true)
    openGuide(
        vm, guideWindowStart, guideScrollMin, guideFocusTime, guideRow, guideCol, guideUserMoved, guideAutoPausedAt, guideAutoRow,
        guideVisible, categoriesVisible, backToCaller,
    )
    // The new category's channels load after this; the cursor starts on its first row.
    guideRow.intValue = 0
}

/** Shows [actions] (a title and its rows) in the action sheet; false when there is nothing to show. */
internal fun openActions(
    programActionsTitle: MutableState<String>,
    programActionsSnapshot: MutableState<List<LiveAction>>,
    actionFocus: MutableIntState,
    programActionsVisible: MutableState<Boolean>,
    actions: Pair<String, List<LiveAction>>?,
): Boolean {
    if (actions == null || actions.second.isEmpty()) return false
    programActionsTitle.value = actions.first
    programActionsSnapshot.value = actions.second
    actionFocus.intValue = 0
    programActionsVisible.value = true
    return true
}

/** The sheet of a categories row: rename, lock and hide. The fixed rows above have none. */
internal fun openCategoryActions(
    vm: LivePlayerViewModel,
    programActionsVisible: MutableState<Boolean>,
    renamingCategory: MutableState<XtCategory?>,
    programActionsTitle: MutableState<String>,
    programActionsSnapshot: MutableState<List<LiveAction>>,
    actionFocus: MutableIntState,
    index: Int,
    graph: AppGraph,
    scope: CoroutineScope,
    sessionUnlocked: State<Boolean>,
    parentalPrompt: MutableState<ParentalPrompt?>,
): Boolean {
    val category = vm.categories.getOrNull(index - FIXED_CATEGORY_ROWS) ?: return false
    val close = { programActionsVisible.value = false }
    // Lock and hide go behind the parental PIN, as a channel's do.
    fun guarded(action: () -> Unit) = { close(); withParentalPin(graph, scope, sessionUnlocked, parentalPrompt, category.name, action) }
    val rows = buildList<LiveAction> {
        add("Rename" to { close(); renamingCategory.value = category })
        add((if (vm.isCategoryLocked(category.id)) "Unlock category" else "Lock category") to guarded { vm.toggleCategoryLock(category.id) })
        add((if (vm.isCategoryHidden(category.id)) "Show category" else "Hide category") to guarded { vm.toggleCategoryHidden(category.id) })
    }
    return openActions(programActionsTitle, programActionsSnapshot, actionFocus, programActionsVisible, category.name to rows)
}

/**
 * Runs [action] at once while the parental session is unlocked; otherwise asks for the parental
 * PIN first (or to set one when none exists yet).
 */
internal fun withParentalPin(
    graph: AppGraph,
    scope: CoroutineScope,
    sessionUnlocked: State<Boolean>,
    parentalPrompt: MutableState<ParentalPrompt?>,
    title: String,
    action: () -> Unit,
) {
    if (sessionUnlocked.value) { action(); return }
    scope.launch {
        val create = graph.parental.pin.first() == null
        parentalPrompt.value = ParentalPrompt(
            mode = if (create) PinDialogMode.CREATE else PinDialogMode.VERIFY,
            title = if (create) "Set a parental PIN" else "Enter parental PIN",
            subtitle = title,
            onVerified = action,
            onCreated = { pin -> scope.launch { unlockWithPin(graph, pin, action) } },
        )
    }
}

/**
 * The rows every channel sheet shares: favourite (and its move in Favorites), Recent, lock and
 * hide behind the parental PIN, the guide source, the player engine and the picture size. The
 * engine and picture rows replace the sheet's rows with their choices.
 */
private fun channelActions(
    vm: LivePlayerViewModel,
    channel: XtLiveStream,
    graph: AppGraph,
    scope: CoroutineScope,
    sessionUnlocked: State<Boolean>,
    parentalPrompt: MutableState<ParentalPrompt?>,
    programActionsVisible: MutableState<Boolean>,
    programActionsSnapshot: MutableState<List<LiveAction>>,
    actionFocus: MutableIntState,
    epgPickerChannel: MutableState<XtLiveStream?>,
    epgPickerFocus: MutableIntState,
    epgPickerVisible: MutableState<Boolean>,
    pictureMode: PictureMode,
    openGuide: () -> Unit,
): List<LiveAction> = buildList {
    val close = { programActionsVisible.value = false }
    fun choices(rows: List<LiveAction>) {
        programActionsSnapshot.value = rows
        actionFocus.intValue = 0
    }
    val favorite = vm.isFavorite(channel.streamId)
    add((if (favorite) "Remove from Favorites" else "Add to Favorites") to { close(); vm.toggleFavorite(channel) })
    // Moving works in the Favorites list, on the guide's rows.
    if (favorite && vm.selectedCategoryId == FAVORITES_CATEGORY) {
        add("Move" to { close(); openGuide(); vm.beginFavoriteMove(channel.streamId) })
    }
    if (vm.selectedCategoryId == RECENT_CATEGORY) add("Remove from Recent" to { close(); vm.removeFromRecent(channel) })
    add((if (vm.isChannelLockedDirect(channel)) "Unlock channel" else "Lock channel") to {
        close()
        withParentalPin(graph, scope, sessionUnlocked, parentalPrompt, channel.name) { vm.toggleChannelLock(channel) }
    })
    add("Hide channel" to {
        close()
        withParentalPin(graph, scope, sessionUnlocked, parentalPrompt, channel.name) { vm.toggleChannelHidden(channel) }
    })
    if (vm.hasExtraEpg) add("Guide source" to {
        close()
        vm.loadEpgChannels()
        epgPickerChannel.value = channel
        epgPickerFocus.intValue = 0
        epgPickerVisible.value = true
    })
    add(vm.channelEngineLabel(channel) to {
        val memory = vm.autoMemory(channel.streamId)?.reason?.takeIf { it.isNotBlank() }
        choices(listOf(
            ("Auto" + memory?.let { " ($it)" }.orEmpty()) to { close(); vm.setChannelEngine(channel, "auto") },
            "ExoPlayer" to { close(); vm.setChannelEngine(channel, "exo") },
            "VLC" to { close(); vm.setChannelEngine(channel, "vlc") },
        ))
    })
    add("Picture size: ${pictureMode.label}" to {
        choices(PictureMode.entries.map { mode -> mode.label to { close(); vm.setChannelPictureMode(channel.streamId, mode) } })
    })
}

/** The guide reminder row of a programme still to come: remind, or cancel the reminder. */
private fun reminderAction(
    vm: LivePlayerViewModel,
    channel: XtLiveStream,
    program: EpgProgram,
    accountKey: String,
    reminderContext: Context,
    reminderState: State<EpgReminderState>,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    close: () -> Unit,
): LiveAction {
    val existing = reminderState.value.reminders.firstOrNull {
        it.accountKey == accountKey && it.streamId == channel.streamId && it.startMs == program.startMs
    }
    return if (existing != null) "Cancel reminder" to { close(); vm.removeReminder(existing.id, existing.generation) }
    else "Remind me" to {
        close()
        vm.addReminder(channel, program) {
            // Android 13 asks for the notification permission the alert needs.
            if (Build.VERSION.SDK_INT >= 33 && !EpgReminderDelivery.notificationsAllowed(reminderContext)) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

/** Opens the catch-up panel on [channel]'s archived programmes. */
private fun openCatchupPanel(
    vm: LivePlayerViewModel,
    channel: XtLiveStream,
    catchupFocus: MutableIntState,
    catchupPanelVisible: MutableState<Boolean>,
) {
    vm.loadCatchupList(channel)
    catchupFocus.intValue = 0
    catchupPanelVisible.value = true
}

/**
 * The sheet of the guide cell under the cursor: its programme (watch from the archive, remind,
 * record or schedule, cloud-record, the catch-up list), then its channel's rows.
 */
internal fun buildProgramActions(
    vm: LivePlayerViewModel,
    guideRow: MutableIntState,
    guideWindowStart: MutableState<Long>,
    guideCol: MutableIntState,
    isMobile: Boolean,
    reminderContext: Context,
    graph: AppGraph,
    accountKey: String,
    sessionUnlocked: State<Boolean>,
    programActionsVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    parentalPrompt: MutableState<ParentalPrompt?>,
    reminderState: State<EpgReminderState>,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    guideVisible: MutableState<Boolean>,
    infoNonce: MutableIntState,
    catchupFocus: MutableIntState,
    catchupPanelVisible: MutableState<Boolean>,
    playerFailed: MutableState<Boolean>,
    programActionsSnapshot: MutableState<List<LiveAction>>,
    actionFocus: MutableIntState,
    epgPickerChannel: MutableState<XtLiveStream?>,
    epgPickerFocus: MutableIntState,
    epgPickerVisible: MutableState<Boolean>,
    pictureSettings: State<PictureSettings>,
    guideScrollMin: MutableIntState,
    guideFocusTime: MutableState<Long>,
    guideUserMoved: MutableState<Boolean>,
    guideAutoPausedAt: MutableLongState,
    guideAutoRow: MutableIntState,
    categoriesVisible: MutableState<Boolean>,
    backToCaller: MutableState<Boolean>,
): Pair<String, List<LiveAction>>? {
    val channel = vm.activeChannels.getOrNull(guideRow.intValue) ?: return null
    val program = guideCells(vm.guideEpg[channel.streamId], guideWindowStart.value).getOrNull(guideCol.intValue)?.program
    val close = { programActionsVisible.value = false }
    val now = System.currentTimeMillis()
    val masked = vm.isLockedAndMasked(channel)
    val rows = buildList<LiveAction> {
        if (program != null && !masked) {
            if (program.stopMs <= now && vm.canCatchup(channel, program, now)) add("Watch from the start" to {
                close()
                vm.playCatchup(channel, program)
                guideVisible.value = false
                infoNonce.intValue = infoNonce.intValue + 1
            })
            if (program.startMs > now) {
                add(reminderAction(vm, channel, program, accountKey, reminderContext, reminderState, notificationPermission, close))
            }
            if (vm.dvrEnabled && program.stopMs > now) {
                val schedule = vm.dvrScheduleFor(channel.streamId, program.startMs)
                if (schedule != null) add("Cancel scheduled recording" to { close(); vm.cancelScheduledRecording(schedule) })
                else add("Record" to { close(); vm.scheduleRecording(channel, program) {} })
            }
            if (vm.canRecord && program.stopMs > now) add("Record to the cloud" to { close(); vm.record(channel, program) })
        }
        if (vm.hasCatchup(channel) && !masked) add("Catch-up" to { close(); openCatchupPanel(vm, channel, catchupFocus, catchupPanelVisible) })
        addAll(
            channelActions(
                vm, channel, graph, scope, sessionUnlocked, parentalPrompt, programActionsVisible, programActionsSnapshot, actionFocus,
                epgPickerChannel, epgPickerFocus, epgPickerVisible, pictureSettings.value.resolve(accountKey, channel.streamId),
            ) {
                // The guide is already open; the move starts on the channel's own row.
                guideUserMoved.value = true
            },
        )
    }
    return (program?.title?.takeIf { it.isNotBlank() && !masked } ?: channel.name) to rows
}

/**
 * The sheet of the playing channel: back to live from catch-up, the catch-up list, record now or
 * stop, cloud-record, captions, the recent channels, the speed test, then its channel's rows.
 */
internal fun buildFullscreenActions(
    vm: LivePlayerViewModel,
    sessionUnlocked: State<Boolean>,
    programActionsVisible: MutableState<Boolean>,
    recentListKey: MutableState<List<Pair<Int, String>>>,
    recentListRows: MutableState<List<LiveAction>>,
    programActionsSnapshot: MutableState<List<LiveAction>>,
    actionFocus: MutableIntState,
    engines: LiveEngineHost,
    captionPrefs: CaptionPrefs,
    scope: CoroutineScope,
    captionLoadGen: MutableIntState,
    captionPin: MutableState<Pair<Int, CaptionPin>?>,
    captionPrefsOverride: MutableState<CaptionPrefs?>,
    graph: AppGraph,
    pictureMode: PictureMode,
    accountKey: String,
    pictureSettings: State<PictureSettings>,
    isMobile: Boolean,
    reminderContext: Context,
    parentalPrompt: MutableState<ParentalPrompt?>,
    reminderState: State<EpgReminderState>,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    guideVisible: MutableState<Boolean>,
    infoNonce: MutableIntState,
    catchupFocus: MutableIntState,
    catchupPanelVisible: MutableState<Boolean>,
    guideRow: MutableIntState,
    playerFailed: MutableState<Boolean>,
    epgPickerChannel: MutableState<XtLiveStream?>,
    epgPickerFocus: MutableIntState,
    epgPickerVisible: MutableState<Boolean>,
    guideWindowStart: MutableState<Long>,
    guideScrollMin: MutableIntState,
    guideFocusTime: MutableState<Long>,
    guideCol: MutableIntState,
    guideUserMoved: MutableState<Boolean>,
    guideAutoPausedAt: MutableLongState,
    guideAutoRow: MutableIntState,
    categoriesVisible: MutableState<Boolean>,
    backToCaller: MutableState<Boolean>,
    speedTestChannel: MutableState<XtLiveStream?>,
): Pair<String, List<LiveAction>>? {
    val channel = vm.playingChannel ?: return null
    val close = { programActionsVisible.value = false }
    val rows = buildList<LiveAction> {
        if (vm.isCatchup) add("Back to live" to { close(); vm.watchLive() })
        if (vm.hasCatchup(channel)) add("Catch-up" to { close(); openCatchupPanel(vm, channel, catchupFocus, catchupPanelVisible) })
        val airing = vm.nowProgram?.takeIf { !vm.isCatchup }
        if (vm.dvrEnabled && !vm.isCatchup) {
            val active = vm.activeRecordingFor(channel.streamId)
            if (active != null) add("Stop recording" to { close(); vm.stopRecording(active) })
            else add("Record now" to { close(); vm.recordNow(channel, null) })
        }
        if (vm.canRecord && airing != null) add("Record to the cloud" to { close(); vm.record(channel, airing) })
        add("Captions" to {
            close()
            toggleCaptions(captionPrefs, engines, vm, scope, captionLoadGen, captionPin, captionPrefsOverride, graph)
        })
        if (vm.recentQuickList.isNotEmpty()) add(RecentQuickList.MENU_ROW to {
            showRecentList(vm, programActionsVisible, recentListKey, recentListRows, programActionsSnapshot, actionFocus, start = true)
        })
        add("Speed test" to { close(); speedTestChannel.value = channel })
        addAll(
            channelActions(
                vm, channel, graph, scope, sessionUnlocked, parentalPrompt, programActionsVisible, programActionsSnapshot, actionFocus,
                epgPickerChannel, epgPickerFocus, epgPickerVisible, pictureMode,
            ) {
                openGuide(
                    vm, guideWindowStart, guideScrollMin, guideFocusTime, guideRow, guideCol, guideUserMoved, guideAutoPausedAt, guideAutoRow,
                    guideVisible, categoriesVisible, backToCaller,
                )
            },
        )
    }
    return channel.name to rows
}

/**
 * Fills the sheet with the recent channels (each tunes it; a last row clears the list). [start]
 * puts the cursor on the first row. [recentListKey] keeps the ids and labels shown, so the list
 * is rebuilt only when they change.
 */
internal fun showRecentList(
    vm: LivePlayerViewModel,
    programActionsVisible: MutableState<Boolean>,
    recentListKey: MutableState<in List<Pair<Int, String>>>,
    recentListRows: MutableState<List<LiveAction>>,
    programActionsSnapshot: MutableState<List<LiveAction>>,
    actionFocus: MutableIntState,
    start: Boolean,
) {
    val close = { programActionsVisible.value = false }
    val channels = vm.recentQuickList
    val labels = channels.map { it.streamId to RecentQuickList.label(it) }
    val rows = channels.zip(labels).map { (channel, label) -> label.second to { close(); vm.playRecent(channel) } } +
        ("Clear recent channels" to { close(); vm.clearRecent() })
    recentListKey.value = labels
    recentListRows.value = rows
    programActionsSnapshot.value = rows
    if (start) actionFocus.intValue = 0
    programActionsVisible.value = true
}

/** ◀ ▶ and ⏪ ⏩ in catch-up: moves the playback by [deltaMs] and shows the seek bar. */
internal fun seekBy(
    engines: LiveEngineHost,
    seekPosMs: MutableLongState,
    seekDurMs: MutableLongState,
    seekOsdNonce: MutableIntState,
    deltaMs: Long,
) {
    val engine = engines.active
    val duration = engine.durationMs.coerceAtLeast(0L)
    val target = (engine.positionMs + deltaMs).coerceAtLeast(0L).let { if (duration > 0) it.coerceAtMost(duration) else it }
    engine.seekTo(target)
    seekPosMs.longValue = target
    seekDurMs.longValue = duration
    seekOsdNonce.intValue = seekOsdNonce.intValue + 1
}

/** OK and ⏯ in catch-up: pauses or resumes and shows the seek bar. */
internal fun togglePlayPause(
    engines: LiveEngineHost,
    seekPosMs: MutableLongState,
    seekDurMs: MutableLongState,
    seekOsdNonce: MutableIntState,
) {
    val engine = engines.active
    if (engine.isPlaying) engine.pause() else engine.play()
    seekPosMs.longValue = engine.positionMs.coerceAtLeast(0L)
    seekDurMs.longValue = engine.durationMs.coerceAtLeast(0L)
    seekOsdNonce.intValue = seekOsdNonce.intValue + 1
}

/**
 * The captions key: turns the stream's captions off, or on with the track the caption
 * preferences pick. The choice is pinned to this play token, remembered as the live caption
 * default and saved.
 */
internal fun toggleCaptions(
    captionPrefs: CaptionPrefs,
    engines: LiveEngineHost,
    vm: LivePlayerViewModel,
    scope: CoroutineScope,
    captionLoadGen: MutableIntState,
    captionPin: MutableState<Pair<Int, CaptionPin>?>,
    captionPrefsOverride: MutableState<CaptionPrefs?>,
    graph: AppGraph,
) {
    val engine = engines.active
    val prefs = captionPrefsOverride.value ?: captionPrefs
    val tracks = engine.captionTracks()
    val next = when (val step = CaptionPolicy.next(tracks, prefs)) {
        CaptionStep.Unavailable -> { vm.showMessage("No captions on this channel"); return }
        CaptionStep.TurnOff -> { engine.selectCaption(null); captionPin.value = vm.playToken to CaptionPin(null); CaptionPolicy.remember(prefs, null) }
        is CaptionStep.Select -> {
            engine.selectCaption(step.track.key)
            captionPin.value = vm.playToken to CaptionPin(step.track.key)
            CaptionPolicy.remember(prefs, step.track)
        }
    }
    captionPrefsOverride.value = next
    captionLoadGen.intValue = captionLoadGen.intValue + 1
    scope.launch { graph.prefs.setLiveCaptions(next) }
}

/** ▶ outside catch-up: back to the previous channel. */
internal fun recallChannel(vm: LivePlayerViewModel) {
    vm.playPrevious()
}
