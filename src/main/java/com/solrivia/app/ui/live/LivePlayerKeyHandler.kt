/*
 * Turns remote and keyboard key events on the live player screen into state changes and player
 * commands. LivePlayerKeyHandler is a KeyEvent-to-Boolean function. It reads and writes Compose
 * state holders passed in at construction, so the screen and this handler share one set of overlay
 * flags, focus indices and guide scroll values. Each event passes through fixed stages: guide
 * activity stamping, the OK long-press, a KeyDown/KeyUp filter, and then the first matching layer
 * among the action sheet, catch-up panel, EPG picker, bare screen, fullscreen playback, categories
 * panel and guide. The private helpers keep the guide cursor's column and horizontal scroll
 * consistent with a focus time as the row changes.
 */
package com.solrivia.app.ui.live

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.reminders.EpgReminderState
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.playback.CaptionPin
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.playback.PictureSettings
import com.solrivia.app.playback.engine.LiveEngineHost
import com.solrivia.app.ui.common.OkLongPress
import com.solrivia.app.ui.common.onKey
import kotlinx.coroutines.CoroutineScope

// Guide grid helpers: the cells of one channel row, the cell under a time,
// and scrolling the grid so the focused cell stays in view.
private fun LivePlayerKeyHandler.rowCells(model: LivePlayerViewModel, windowStart: MutableState<Long>, i: Int): List<GuideCell> =
    model.activeChannels.getOrNull(i)?.let { guideCells(model.guideEpg[it.streamId], windowStart.value) }.orEmpty()

/**
 * Maps time t to a column index in row i by handing that row's cells to cellAt. Vertical moves
 * call it with the saved focus time, so the column on the new row is chosen by time rather than by
 * the old index.
 */
private fun LivePlayerKeyHandler.colForTime(model: LivePlayerViewModel, windowStart: MutableState<Long>, i: Int, t: Long): Int = cellAt(rowCells(model, windowStart, i), t)

/**
 * Adjusts the guide's horizontal scroll, counted in minutes from windowStart, so the cell at (row,
 * col) becomes visible, and optionally moves the focus time to that cell. Vertical moves pass
 * false, which keeps the focus time set by the last horizontal move across rows. Left and Right
 * pass true.
 */
private fun LivePlayerKeyHandler.followFocus(
    windowMin: Int,
    row: MutableIntState,
    model: LivePlayerViewModel,
    windowStart: MutableState<Long>,
    col: MutableIntState,
    scrollMin: MutableIntState,
    focusTime: MutableState<Long>,
    updateFocusTime: Boolean
) {
    // An empty row, or a column past the end of the row, leaves scroll and focus time unchanged.
    val cell = rowCells(model, windowStart, row.intValue).getOrNull(col.intValue) ?: return
    // Minutes from the window start to the cell start. Integer division truncates, and a cell that
    // began before windowStart gives a negative value.
    val startMin = (cell.startMs - windowStart.value) / 60_000L
    // Snap the scroll offset to a 30-minute slot when the cell lies outside the visible window.
    if ((cell.stopMs - windowStart.value) / 60_000L <= scrollMin.intValue) {
        // The cell ends at or before the left edge, so scroll back to the 30-minute slot holding
        // its start. For example, startMin 75 gives 60, and a negative startMin gives 0.
        scrollMin.intValue = (startMin / 30 * 30).coerceAtLeast(0L).toInt()
    } else if (startMin >= scrollMin.intValue + windowMin) {
        // The cell starts at or past the right edge (scrollMin + windowMin), so scroll forward to
        // its 30-minute slot. For example, with windowMin 120 and scrollMin 0, startMin 130 gives
        // 120. A cell that straddles either edge leaves the scroll as it is.
        scrollMin.intValue = (startMin / 30 * 30).toInt()
    }
    if (updateFocusTime) {
        // Focus time is the later of the cell start and the visible left edge, so a long programme
        // that began off-screen is tracked from where the view starts. For example, windowStart T,
        // scrollMin 60 and a cell starting at T+45 min give T+60 min.
        focusTime.value = maxOf(cell.startMs, windowStart.value + scrollMin.intValue * 60_000L)
    }
}

/**
 * Key handler of the live player screen. Holds references to the delegated
 * state and the values it captured, and is invoked per KeyEvent. Returns true
 * if the event is consumed, false otherwise.
 */
internal class LivePlayerKeyHandler(
    private val okLongPress: OkLongPress,
    private val vm: LivePlayerViewModel,
    private val epgRows: List<Pair<String, String>>,
    private val nav: NavController,
    private val movingRow: Int?,
    private val catCount: Int,
    private val engines: LiveEngineHost,
    private val guideVisibleDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val guideAutoPausedAtDelegate: androidx.compose.runtime.MutableLongState,
    private val guideAutoRowDelegate: androidx.compose.runtime.MutableIntState,
    private val didAutoOpenDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val programActionsVisibleDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val catchupPanelVisibleDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val epgPickerVisibleDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val categoriesVisibleDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val catFocusDelegate: androidx.compose.runtime.MutableIntState,
    private val renamingCategoryDelegate: androidx.compose.runtime.MutableState<XtCategory?>,
    private val programActionsTitleDelegate: androidx.compose.runtime.MutableState<String>,
    private val programActionsSnapshotDelegate: androidx.compose.runtime.MutableState<List<Pair<String, () -> Unit>>>,
    private val actionFocusDelegate: androidx.compose.runtime.MutableIntState,
    private val guideRowDelegate: androidx.compose.runtime.MutableIntState,
    private val guideWindowStartDelegate: androidx.compose.runtime.MutableState<Long>,
    private val guideColDelegate: androidx.compose.runtime.MutableIntState,
    private val isMobile: Boolean,
    private val reminderContext: Context,
    private val graph: AppGraph,
    private val accountKey: String,
    private val sessionUnlockedDelegate: State<Boolean>,
    private val scope: CoroutineScope,
    private val parentalPromptDelegate: androidx.compose.runtime.MutableState<ParentalPrompt?>,
    private val reminderStateDelegate: State<EpgReminderState>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val infoNonceDelegate: androidx.compose.runtime.MutableIntState,
    private val catchupFocusDelegate: androidx.compose.runtime.MutableIntState,
    private val playerFailedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val epgPickerChannelDelegate: androidx.compose.runtime.MutableState<XtLiveStream?>,
    private val epgPickerFocusDelegate: androidx.compose.runtime.MutableIntState,
    private val pictureSettingsDelegate: State<PictureSettings>,
    private val guideScrollMinDelegate: androidx.compose.runtime.MutableIntState,
    private val guideFocusTimeDelegate: androidx.compose.runtime.MutableState<Long>,
    private val guideUserMovedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val backToCallerDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val recentListKeyDelegate: androidx.compose.runtime.MutableState<List<Pair<Int, String>>>,
    private val recentListRowsDelegate: androidx.compose.runtime.MutableState<List<Pair<String, () -> Unit>>>,
    private val captionPrefs: CaptionPrefs,
    private val captionLoadGenDelegate: androidx.compose.runtime.MutableIntState,
    private val captionPinDelegate: androidx.compose.runtime.MutableState<Pair<Int, CaptionPin>?>,
    private val captionPrefsOverrideDelegate: androidx.compose.runtime.MutableState<CaptionPrefs?>,
    private val pictureMode: com.solrivia.app.playback.PictureMode,
    private val speedTestChannelDelegate: androidx.compose.runtime.MutableState<XtLiveStream?>,
    private val swallowLeftUpDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val guideWindowMin: Int,
    private val guidePageRowsDelegate: androidx.compose.runtime.MutableIntState,
    private val searchDialogVisibleDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val seekPosMsDelegate: androidx.compose.runtime.MutableLongState,
    private val seekDurMsDelegate: androidx.compose.runtime.MutableLongState,
    private val seekOsdNonceDelegate: androidx.compose.runtime.MutableIntState,
    private val errorHintDelegate: androidx.compose.runtime.MutableState<String?>
) : Function1<KeyEvent, Boolean> {
        // Runs every key event through fixed stages, and the first stage that decides returns:
        // true consumes the event, false lets it go to other handlers. Panels are tested before
        // the guide and categories, so an open panel gets the keys even while the guide or
        // categories flag is also set.
        override fun invoke(event: KeyEvent): Boolean {
            // The platform event supplies repeatCount, which tells a fresh press (0) from an
            // auto-repeat.
            val e = event.nativeKeyEvent
            val key = event.key
            val guideOpenNow = guideVisibleDelegate.value
            // Any KeyDown while the guide is open, including one consumed later, records the press
            // time and resets guideAutoRow to -1. This runs before every other stage, so no early
            // return can skip it.
            if (guideOpenNow && event.type == KeyEventType.KeyDown) {
                guideAutoPausedAtDelegate.longValue = android.os.SystemClock.elapsedRealtime()
                guideAutoRowDelegate.intValue = -1
            }
            // OK long-press opens the action sheet for whatever the player shows.
            if (okLongPress.onKey(event) {
                    // The action sheet opens only once didAutoOpen is set, with no panel open and
                    // no favorite move in progress; otherwise the lambda yields false. When onKey
                    // reports the event as handled, the handler returns true here and no later
                    // stage sees the event.
                    if (didAutoOpenDelegate.value && !programActionsVisibleDelegate.value && !catchupPanelVisibleDelegate.value && !epgPickerVisibleDelegate.value && movingRow == null) {
                        // With the categories panel showing, the && short-circuits, so category
                        // actions open only when the guide is hidden. Otherwise the sheet lists
                        // programme actions when the guide is visible, or fullscreen actions when
                        // it is not.
                        if (categoriesVisibleDelegate.value) {
                            !guideVisibleDelegate.value && openCategoryActions(
                                vm, programActionsVisibleDelegate, renamingCategoryDelegate, programActionsTitleDelegate, programActionsSnapshotDelegate,
                                actionFocusDelegate,
                                catFocusDelegate.intValue, graph, scope, sessionUnlockedDelegate, parentalPromptDelegate
                            )
                        } else openActions(
                            programActionsTitleDelegate, programActionsSnapshotDelegate, actionFocusDelegate, programActionsVisibleDelegate,
                            if (guideVisibleDelegate.value) buildProgramActions(
                                vm, guideRowDelegate, guideWindowStartDelegate, guideColDelegate, isMobile, reminderContext, graph, accountKey, sessionUnlockedDelegate, programActionsVisibleDelegate,
                                scope, parentalPromptDelegate, reminderStateDelegate, notificationPermission, guideVisibleDelegate, infoNonceDelegate, catchupFocusDelegate, catchupPanelVisibleDelegate,
                                playerFailedDelegate, programActionsSnapshotDelegate, actionFocusDelegate, epgPickerChannelDelegate, epgPickerFocusDelegate, epgPickerVisibleDelegate,
                                pictureSettingsDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideUserMovedDelegate, guideAutoPausedAtDelegate, guideAutoRowDelegate,
                                categoriesVisibleDelegate, backToCallerDelegate
                            ) else buildFullscreenActions(
                                vm, sessionUnlockedDelegate, programActionsVisibleDelegate, recentListKeyDelegate, recentListRowsDelegate, programActionsSnapshotDelegate,
                                actionFocusDelegate, engines, captionPrefs, scope, captionLoadGenDelegate, captionPinDelegate, captionPrefsOverrideDelegate,
                                graph, pictureMode, accountKey, pictureSettingsDelegate, isMobile, reminderContext, parentalPromptDelegate,
                                reminderStateDelegate, notificationPermission, guideVisibleDelegate, infoNonceDelegate, catchupFocusDelegate, catchupPanelVisibleDelegate,
                                guideRowDelegate, playerFailedDelegate, epgPickerChannelDelegate, epgPickerFocusDelegate, epgPickerVisibleDelegate,
                                guideWindowStartDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideColDelegate, guideUserMovedDelegate, guideAutoPausedAtDelegate, guideAutoRowDelegate,
                                categoriesVisibleDelegate, backToCallerDelegate, speedTestChannelDelegate
                            )
                        )
                    } else false
                }
            ) return true
            // A fresh Left press on the categories panel must not have its
            // release swallowed.
            if (categoriesVisibleDelegate.value && key == Key.DirectionLeft && event.type == KeyEventType.KeyDown && e.repeatCount == 0) swallowLeftUpDelegate.value = false
            // Navigation keys of the open overlay act on KeyDown and their KeyUp
            // is consumed; every other key acts on KeyUp.
            val allowedUpKeys: Set<Key> = when {
                // Chooses which keys act on KeyDown by the topmost layer. Panels accept vertical
                // moves. The guide accepts all moves plus page keys. The categories panel accepts
                // vertical moves plus page keys. Fullscreen accepts none, so every fullscreen key
                // acts on its release.
                programActionsVisibleDelegate.value || catchupPanelVisibleDelegate.value ||
                epgPickerVisibleDelegate.value -> MOVE_UP_DOWN
                categoriesVisibleDelegate.value || guideVisibleDelegate.value || didAutoOpenDelegate.value -> when {
                    guideVisibleDelegate.value -> MOVE_ALL + GuideNav.PAGE_KEYS
                    categoriesVisibleDelegate.value -> MOVE_UP_DOWN + GuideNav.PAGE_KEYS
                    else -> emptySet()
                }
                else -> emptySet()
            }
            // Accepted keys go on to the stages below on each KeyDown, including auto-repeats, so
            // holding a direction keeps moving the focus. Their KeyUp, and any other event type,
            // is consumed with no action.
            if (key in allowedUpKeys) {
                if (event.type != KeyEventType.KeyDown) return true
            } else {
                // All other keys return false unless this is their KeyUp, so keys such as OK, Back
                // and Menu act once, on release.
                if (event.type != KeyEventType.KeyUp) return false
            }

            // Open panels take precedence over the guide and the categories.
            if (programActionsVisibleDelegate.value) {
                // Focus indexes into the list held in programActionsSnapshot, and OK runs the
                // callback paired with the focused title.
                val acts = programActionsSnapshotDelegate.value
                when {
                    key == Key.Back || key == Key.Escape -> programActionsVisibleDelegate.value = false
                    // Up stops at the first action; it does not wrap.
                    key == Key.DirectionUp -> actionFocusDelegate.intValue = (actionFocusDelegate.intValue - 1).coerceAtLeast(0)
                    // Clamps to the last index, and an empty list clamps to 0. For example, with 3
                    // actions and focus 2, Down stays at 2.
                    key == Key.DirectionDown -> actionFocusDelegate.intValue = (actionFocusDelegate.intValue + 1).coerceAtMost((acts.size - 1).coerceAtLeast(0))
                    // Runs the focused action's callback, or nothing if the list is empty. The
                    // handler itself does not close the sheet here.
                    key == Key.DirectionCenter || key == Key.Enter ->
                        acts.getOrNull(actionFocusDelegate.intValue)?.second?.invoke()
                }
                // Every event that reaches this point is consumed while the sheet is open, so
                // nothing falls through to the layers below.
                return true
            }
            if (catchupPanelVisibleDelegate.value) {
                when {
                    key == Key.Back || key == Key.Escape -> catchupPanelVisibleDelegate.value = false
                    key == Key.DirectionUp -> catchupFocusDelegate.intValue = (catchupFocusDelegate.intValue - 1).coerceAtLeast(0)
                    // Clamps against the view model's catch-up list, which is read fresh on each
                    // press.
                    key == Key.DirectionDown -> catchupFocusDelegate.intValue = (catchupFocusDelegate.intValue + 1).coerceAtMost((vm.catchupList.size - 1).coerceAtLeast(0))
                    key == Key.DirectionCenter || key == Key.Enter -> {
                        // Playing needs both the catch-up channel and a focused programme. If
                        // either is missing, OK does nothing and the panel stays open.
                        val ch = vm.catchupChannel
                        val prog = vm.catchupList.getOrNull(catchupFocusDelegate.intValue)
                        if (ch != null && prog != null) {
                            catchupPanelVisibleDelegate.value = false
                            // After catch-up playback starts, the guide hides and infoNonce is
                            // incremented, giving observers of that counter a new value.
                            vm.playCatchup(ch, prog); guideVisibleDelegate.value = false; infoNonceDelegate.intValue = infoNonceDelegate.intValue + 1
                        }
                    }
                }
                return true
            }
            if (epgPickerVisibleDelegate.value) {
                when {
                    key == Key.Back || key == Key.Escape -> epgPickerVisibleDelegate.value = false
                    key == Key.DirectionUp -> epgPickerFocusDelegate.intValue = (epgPickerFocusDelegate.intValue - 1).coerceAtLeast(0)
                    // Bounded by epgRows, which was captured at construction. The first item of
                    // each pair is the tag passed to setEpgTag.
                    key == Key.DirectionDown -> epgPickerFocusDelegate.intValue = (epgPickerFocusDelegate.intValue + 1).coerceAtMost((epgRows.size - 1).coerceAtLeast(0))
                    key == Key.DirectionCenter || key == Key.Enter -> {
                        val ch = epgPickerChannelDelegate.value
                        val row = epgRows.getOrNull(epgPickerFocusDelegate.intValue)
                        // A missing channel or row leaves the picker open and the tag unchanged.
                        if (ch != null && row != null) {
                            epgPickerVisibleDelegate.value = false
                            vm.setEpgTag(ch, row.first)
                        }
                    }
                }
                return true
            }

            // No overlay at all: only Back leaves.
            if (!categoriesVisibleDelegate.value && !guideVisibleDelegate.value && !didAutoOpenDelegate.value) {
                // Reached only when categories, guide and didAutoOpen are all false. Back leaves
                // the screen, and every other key is consumed without effect.
                if (key == Key.Back || key == Key.Escape) nav.popBackStack()
                return true
            }

            // Fullscreen playback. Left/Right route through FullscreenKeys;
            // `playingChannel != null` tells whether a channel actually plays.
            if (!categoriesVisibleDelegate.value && !guideVisibleDelegate.value) {
                // Read once, so every branch below decides on the same catch-up state.
                val catchup = vm.isCatchup
                return when {
                    // Up and Down change channel on KeyUp only, because fullscreen accepts no keys
                    // on KeyDown.
                    key == Key.DirectionUp -> { vm.zap(-1); true }
                    key == Key.DirectionDown -> { vm.zap(1); true }
                    // Fast-forward / rewind: ±30s on catch-up, zap otherwise.
                    key == Key.MediaFastForward -> { if (catchup) seekBy(engines, seekPosMsDelegate, seekDurMsDelegate, seekOsdNonceDelegate, 30_000) else vm.zap(1); true }
                    key == Key.MediaRewind -> { if (catchup) seekBy(engines, seekPosMsDelegate, seekDurMsDelegate, seekOsdNonceDelegate, -30_000) else vm.zap(-1); true }
                    (key == Key.DirectionLeft || key == Key.DirectionRight) -> {
                        // Left depends on catch-up and on whether the player returns to a caller;
                        // Right depends only on catch-up. FullscreenKeys chooses the action, and
                        // the branches below carry it out.
                        val action = if (key == Key.DirectionLeft)
                            FullscreenKeys.left(catchup, backToCallerDelegate.value)
                        else
                            FullscreenKeys.right(catchup)
                        when (action) {
                            // The 30-second seeks use the same seekBy path and OSD state holders
                            // as the media keys.
                            FullscreenKeys.Arrow.SEEK_BACK -> seekBy(engines, seekPosMsDelegate, seekDurMsDelegate, seekOsdNonceDelegate, -30_000)
                            FullscreenKeys.Arrow.SEEK_FORWARD -> seekBy(engines, seekPosMsDelegate, seekDurMsDelegate, seekOsdNonceDelegate, 30_000)
                            FullscreenKeys.Arrow.GUIDE -> openGuide(
                                vm, guideWindowStartDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideRowDelegate, guideColDelegate, guideUserMovedDelegate, guideAutoPausedAtDelegate, guideAutoRowDelegate,
                                guideVisibleDelegate, categoriesVisibleDelegate, backToCallerDelegate
                            )
                            FullscreenKeys.Arrow.BACK_TO_CALLER -> nav.popBackStack()
                            FullscreenKeys.Arrow.LAST_CHANNEL -> recallChannel(vm)
                        }
                        true
                    }
                    // Play/pause keys only act on catch-up.
                    (key == Key.MediaPlay || key == Key.MediaPause || key == Key.MediaPlayPause) && catchup -> { togglePlayPause(engines, seekPosMsDelegate, seekDurMsDelegate, seekOsdNonceDelegate); true }
                    // On VLC the retry hint marks a stuck stream.
                    key == Key.DirectionCenter || key == Key.Enter -> {
                        // Counts as stuck only when the active engine is VLC and the error hint
                        // equals this exact text. Any other wording makes liveStuck false.
                        val liveStuck = engines.active.kind == com.solrivia.app.playback.engine.EngineKind.VLC &&
                            errorHintDelegate.value == "Press OK to retry"
                        // FullscreenKeys.ok picks the outcome from the failure flag, the stuck
                        // flag, catch-up, and whether a channel is playing.
                        when (FullscreenKeys.ok(playerFailedDelegate.value, liveStuck, catchup, vm.playingChannel != null)) {
                            FullscreenKeys.Ok.RETRY -> vm.retryPlaying()
                            FullscreenKeys.Ok.PLAY_PAUSE -> togglePlayPause(engines, seekPosMsDelegate, seekDurMsDelegate, seekOsdNonceDelegate)
                            // openActions returns whether the sheet opened. When it returns false,
                            // the guide opens instead.
                            FullscreenKeys.Ok.MENU -> if (!openActions(
                                    programActionsTitleDelegate, programActionsSnapshotDelegate, actionFocusDelegate, programActionsVisibleDelegate,
                                    buildFullscreenActions(
                                        vm, sessionUnlockedDelegate, programActionsVisibleDelegate, recentListKeyDelegate, recentListRowsDelegate, programActionsSnapshotDelegate,
                                        actionFocusDelegate, engines, captionPrefs, scope, captionLoadGenDelegate, captionPinDelegate, captionPrefsOverrideDelegate,
                                        graph, pictureMode, accountKey, pictureSettingsDelegate, isMobile, reminderContext, parentalPromptDelegate,
                                        reminderStateDelegate, notificationPermission, guideVisibleDelegate, infoNonceDelegate, catchupFocusDelegate, catchupPanelVisibleDelegate,
                                        guideRowDelegate, playerFailedDelegate, epgPickerChannelDelegate, epgPickerFocusDelegate, epgPickerVisibleDelegate,
                                        guideWindowStartDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideColDelegate, guideUserMovedDelegate,
                                        guideAutoPausedAtDelegate, guideAutoRowDelegate, categoriesVisibleDelegate, backToCallerDelegate, speedTestChannelDelegate
                                    )
                                )
                            ) openGuide(
                                vm, guideWindowStartDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideRowDelegate, guideColDelegate, guideUserMovedDelegate,
                                guideAutoPausedAtDelegate, guideAutoRowDelegate,
                                guideVisibleDelegate, categoriesVisibleDelegate, backToCallerDelegate
                            )
                            FullscreenKeys.Ok.GUIDE -> openGuide(
                                vm, guideWindowStartDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideRowDelegate, guideColDelegate, guideUserMovedDelegate, guideAutoPausedAtDelegate, guideAutoRowDelegate,
                                guideVisibleDelegate, categoriesVisibleDelegate, backToCallerDelegate
                            )
                        }
                        true
                    }
                    // Back opens the guide while a channel plays, unless the
                    // player was opened by a caller to return to.
                    key == Key.Back || key == Key.Escape -> {
                        // Returns to the guide only when a channel plays and backToCaller is
                        // unset; otherwise the screen is popped.
                        if (vm.playingChannel != null && !backToCallerDelegate.value) openGuide(
                            vm, guideWindowStartDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideRowDelegate, guideColDelegate, guideUserMovedDelegate, guideAutoPausedAtDelegate, guideAutoRowDelegate,
                            guideVisibleDelegate, categoriesVisibleDelegate, backToCallerDelegate
                        )
                        else nav.popBackStack()
                        true
                    }
                    // 175 = KEYCODE_CAPTIONS: toggle captions while a channel plays.
                    key == Key(175) -> if (vm.playingChannel == null) false else { toggleCaptions(captionPrefs, engines, vm, scope, captionLoadGenDelegate, captionPinDelegate, captionPrefsOverrideDelegate, graph); true }
                    // The result of openActions is returned as it is, so Menu counts as consumed
                    // only when the sheet opened.
                    key == Key.Menu -> openActions(
                        programActionsTitleDelegate, programActionsSnapshotDelegate, actionFocusDelegate, programActionsVisibleDelegate,
                        buildFullscreenActions(
                            vm, sessionUnlockedDelegate, programActionsVisibleDelegate, recentListKeyDelegate, recentListRowsDelegate, programActionsSnapshotDelegate,
                            actionFocusDelegate, engines, captionPrefs, scope, captionLoadGenDelegate, captionPinDelegate, captionPrefsOverrideDelegate,
                            graph, pictureMode, accountKey, pictureSettingsDelegate, isMobile, reminderContext, parentalPromptDelegate,
                            reminderStateDelegate, notificationPermission, guideVisibleDelegate, infoNonceDelegate, catchupFocusDelegate, catchupPanelVisibleDelegate,
                            guideRowDelegate, playerFailedDelegate, epgPickerChannelDelegate, epgPickerFocusDelegate, epgPickerVisibleDelegate,
                            guideWindowStartDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideColDelegate, guideUserMovedDelegate, guideAutoPausedAtDelegate, guideAutoRowDelegate,
                            categoriesVisibleDelegate, backToCallerDelegate, speedTestChannelDelegate
                        )
                    )
                    else -> false
                }
            }

            // categories panel — Left leaves like Back, except for the release
            // of the Left press that returned here from the guide.
            if (categoriesVisibleDelegate.value && !guideVisibleDelegate.value) {
                // Reached with categories shown and the guide hidden. Every branch returns, so the
                // guide stage below is never entered from here.
                return when {
                    key == Key.Back || key == Key.Escape || key == Key.DirectionLeft -> {
                        // The swallow flag, set by a fresh Left at the guide's leftmost cell,
                        // absorbs one Left here and is then cleared. A fresh Left KeyDown on this
                        // panel clears the flag first, so the release of that press leaves the
                        // screen.
                        if (key == Key.DirectionLeft && swallowLeftUpDelegate.value) swallowLeftUpDelegate.value = false
                        else nav.popBackStack()
                        true
                    }
                    key == Key.DirectionUp -> { catFocusDelegate.intValue = (catFocusDelegate.intValue - 1).coerceAtLeast(0); true }
                    // Bounded by catCount, which was fixed when the handler was built.
                    key == Key.DirectionDown -> { catFocusDelegate.intValue = (catFocusDelegate.intValue + 1).coerceAtMost(catCount - 1); true }
                    // Page Up/Down step a viewport of 8 rows.
                    key in GuideNav.PAGE_KEYS -> { GuideNav.pageDirection(key)?.let { catFocusDelegate.intValue = GuideNav.page(catFocusDelegate.intValue, catCount, it, 8) }; true }
                    // OK, Enter and Right all open the focused category through activateCategory.
                    key == Key.DirectionCenter || key == Key.Enter || key == Key.DirectionRight -> {
                        activateCategory(
                            nav, accountKey, vm,
                            searchDialogVisibleDelegate, guideWindowStartDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideRowDelegate, guideColDelegate, guideUserMovedDelegate, guideAutoPausedAtDelegate, guideAutoRowDelegate,
                            guideVisibleDelegate, categoriesVisibleDelegate, backToCallerDelegate,
                            catFocusDelegate.intValue
                        )
                        true
                    }
                    // Returns whether the category sheet opened.
                    key == Key.Menu -> openCategoryActions(vm, programActionsVisibleDelegate, renamingCategoryDelegate, programActionsTitleDelegate, programActionsSnapshotDelegate, actionFocusDelegate, catFocusDelegate.intValue, graph, scope, sessionUnlockedDelegate, parentalPromptDelegate)
                    else -> false
                }
            }

            // guide cursor
            if (guideVisibleDelegate.value) {
                // Favorite reordering: Up/Down move the channel row and the
                // cursor follows; OK or Back ends the mode.
                if (movingRow != null) {
                    // movingRow is the value captured at construction. While it is non-null, this
                    // branch consumes every key, so the normal guide keys are off until the move
                    // ends.
                    return when (key) {
                        Key.DirectionUp, Key.DirectionDown -> {
                            // moveFavorite returns the row the cursor should move to, or null,
                            // which leaves the cursor and scroll unchanged.
                            val newRow = vm.moveFavorite(if (key == Key.DirectionUp) -1 else 1)
                            if (newRow != null) {
                                guideRowDelegate.intValue = newRow
                                // The cursor follows the moved channel. The column is found from
                                // the saved focus time, and followFocus runs with false so that
                                // time is kept.
                                guideColDelegate.intValue = colForTime(vm, guideWindowStartDelegate, guideRowDelegate.intValue, guideFocusTimeDelegate.value)
                                followFocus(
                                    guideWindowMin, guideRowDelegate, vm, guideWindowStartDelegate, guideColDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, false
                                )
                            }
                            true
                        }
                        // OK, Enter, Back and Escape all end the move; any other key is swallowed.
                        Key.DirectionCenter, Key.Enter, Key.Back, Key.Escape -> { vm.endFavoriteMove(); true }
                        else -> true
                    }
                }
                return when {
                    key == Key.Back || key == Key.Escape -> {
                        // Back leaves the guide for the categories panel through backToCategories,
                        // which also receives the engine host and the view model.
                        backToCategories(engines, vm, guideVisibleDelegate, categoriesVisibleDelegate)
                        true
                    }
                    // Page Up/Down step a viewport of the measured row count.
                    key in GuideNav.PAGE_KEYS -> {
                        // A page key with no direction returns false and is not consumed.
                        val dir = GuideNav.pageDirection(key) ?: return false
                        guideUserMovedDelegate.value = true
                        // Pages by guidePageRows, the row count measured for the visible grid,
                        // over all active channels.
                        guideRowDelegate.intValue = GuideNav.page(guideRowDelegate.intValue, vm.activeChannels.size, dir, guidePageRowsDelegate.intValue)
                        guideColDelegate.intValue = colForTime(vm, guideWindowStartDelegate, guideRowDelegate.intValue, guideFocusTimeDelegate.value)
                        followFocus(
                            guideWindowMin, guideRowDelegate, vm, guideWindowStartDelegate, guideColDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, false
                        )
                        true
                    }
                    key == Key.DirectionUp || key == Key.DirectionDown -> {
                        // Every manual cursor move sets guideUserMoved.
                        guideUserMovedDelegate.value = true
                        val d = if (key == Key.DirectionUp) -1 else 1
                        guideRowDelegate.intValue =
                            GuideNav.step(guideRowDelegate.intValue, vm.activeChannels.size, d, e.repeatCount == 0)
                        // Vertical moves keep guideFocusTime and choose the column from it. For
                        // example, with focus time T, Down lands on whichever cell of the next row
                        // cellAt finds for T, not on the same index.
                        guideColDelegate.intValue = colForTime(vm, guideWindowStartDelegate, guideRowDelegate.intValue, guideFocusTimeDelegate.value)
                        followFocus(
                            guideWindowMin, guideRowDelegate, vm, guideWindowStartDelegate, guideColDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, false
                        )
                        true
                    }
                    key == Key.DirectionLeft -> {
                        // Above column 0, Left moves one cell back and, by passing true, moves the
                        // focus time to that cell.
                        if (guideColDelegate.intValue > 0) {
                            guideUserMovedDelegate.value = true
                            guideColDelegate.intValue = guideColDelegate.intValue - 1
                            followFocus(
                                guideWindowMin, guideRowDelegate, vm, guideWindowStartDelegate, guideColDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, true
                            )
                        } else if (e.repeatCount == 0) {
                            // At the leftmost cell a fresh press returns to the
                            // categories panel; its KeyUp is swallowed there.
                            swallowLeftUpDelegate.value = true
                            // Auto-repeats at column 0 are consumed without leaving the guide, so
                            // holding Left stops at the first cell; only a fresh press leaves.
                            backToCategories(engines, vm, guideVisibleDelegate, categoriesVisibleDelegate)
                        }
                        true
                    }
                    key == Key.DirectionRight -> {
                        guideUserMovedDelegate.value = true
                        // Clamps to the last cell of the current row. A row with no cells keeps
                        // the column at 0.
                        guideColDelegate.intValue = (guideColDelegate.intValue + 1).coerceAtMost((rowCells(vm, guideWindowStartDelegate, guideRowDelegate.intValue).size - 1).coerceAtLeast(0))
                        followFocus(
                            guideWindowMin, guideRowDelegate, vm, guideWindowStartDelegate, guideColDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, true
                        )
                        true
                    }
                    key == Key.Menu -> {
                        // Programme actions are built from the guide row, column and window state.
                        // The key is consumed whatever openActions returns.
                        openActions(
                            programActionsTitleDelegate, programActionsSnapshotDelegate, actionFocusDelegate, programActionsVisibleDelegate,
                            buildProgramActions(
                                vm, guideRowDelegate, guideWindowStartDelegate, guideColDelegate, isMobile, reminderContext, graph, accountKey, sessionUnlockedDelegate, programActionsVisibleDelegate,
                                scope, parentalPromptDelegate, reminderStateDelegate, notificationPermission, guideVisibleDelegate, infoNonceDelegate, catchupFocusDelegate, catchupPanelVisibleDelegate,
                                playerFailedDelegate, programActionsSnapshotDelegate, actionFocusDelegate, epgPickerChannelDelegate, epgPickerFocusDelegate, epgPickerVisibleDelegate,
                                pictureSettingsDelegate, guideScrollMinDelegate, guideFocusTimeDelegate, guideUserMovedDelegate, guideAutoPausedAtDelegate, guideAutoRowDelegate,
                                categoriesVisibleDelegate, backToCallerDelegate
                            )
                        )
                        true
                    }
                    key == Key.DirectionCenter || key == Key.Enter -> {
                        // The row is read once, so the lock check and the deferred play lambda
                        // both use this row even if the cursor moves while the PIN prompt is
                        // showing.
                        val row = guideRowDelegate.intValue
                        val channel = vm.activeChannels.getOrNull(row)
                        // When playAt returns true, the guide closes and infoNonce is incremented,
                        // unless the player is flagged as failed. In that case retryPlaying is
                        // called and the guide stays open.
                        val play = {
                            if (vm.playAt(row)) {
                                if (!playerFailedDelegate.value) { guideVisibleDelegate.value = false; infoNonceDelegate.intValue = infoNonceDelegate.intValue + 1 }
                                else vm.retryPlaying()
                            }
                        }
                        // A locked channel plays only after the parental PIN.
                        if (channel != null && vm.isLockedAndMasked(channel)) {
                            // The play callback runs only through withParentalPin, which receives
                            // the channel name. The key is consumed immediately either way.
                            withParentalPin(graph, scope, sessionUnlockedDelegate, parentalPromptDelegate, channel.name) { play() }
                        } else {
                            play()
                        }
                        true
                    }
                    else -> false
                }
            }

            return false
        }
    }
