package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.NavController
import com.solrivia.app.playback.CaptionPrefs

/**
 * TV key routing for the multiview screen: the layout selector, the cell menu,
 * the channel picker, fullscreen and the grid itself.
 */
internal class MultiviewKeyHandler(
    private val vm: MultiviewViewModel,
    private val nav: NavController,
    private val okLongPressArmed: MutableState<Boolean>,
    private val cellMenuVisible: MutableState<Boolean>,
    private val cellMenuFocus: MutableIntState,
    private val selectorCursor: MutableIntState,
    private val cellTracksNonce: SnapshotStateList<Int>,
    private val players: List<ExoPlayer>,
    private val liveCaptionPrefs: State<CaptionPrefs>,
    private val pickerCatFocus: MutableIntState,
    private val pickerChFocus: MutableIntState,
) : (KeyEvent) -> Boolean {
    @Suppress("CyclomaticComplexMethod", "LongMethod") // a plain TV key router: one branch per (overlay × key) combination
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val ke = keyEvent
        // After a long-press opened the cell menu, swallow Center/Enter until
        // its KeyUp so the release does not act on the menu.
        if (okLongPressArmed.value && (ke.key == Key.DirectionCenter || ke.key == Key.Enter)) {
            if (ke.type == KeyEventType.KeyUp) okLongPressArmed.value = false
            return true
        }
        // Open the cell menu on a long-press of Center/Enter (its first repeat),
        // only from the normal grid state. While the picker, fullscreen, layout
        // selector, or menu already owns the keypad, Center keeps its normal role.
        if (
            ke.type == KeyEventType.KeyDown &&
            !vm.choosingLayout &&
            vm.pickerCell == null &&
            vm.fullscreenCell == null &&
            !cellMenuVisible.value &&
            (ke.key == Key.DirectionCenter || ke.key == Key.Enter) &&
            ke.nativeKeyEvent.repeatCount == 1
        ) {
            cellMenuFocus.intValue = 0
            cellMenuVisible.value = true
            // Arming makes the later repeats and the KeyUp of this same press get swallowed above,
            // so the release cannot trigger the menu's first action.
            okLongPressArmed.value = true
            return true
        }
        // Keys the open picker handles on KeyDown (so they can repeat); their
        // other events are swallowed. Every other key acts on KeyUp only.
        val overlayCapturesPageKeys = when {
            // The layout selector and cell menu capture no keys here, so their arrows act once per
            // release and do not auto-repeat.
            vm.choosingLayout -> emptySet()
            cellMenuVisible.value -> emptySet()
            vm.pickerCell != null -> MOVE_UP_DOWN + GuideNav.PAGE_KEYS
            else -> emptySet()
        }
        if (overlayCapturesPageKeys.contains(ke.key)) {
            if (ke.type != KeyEventType.KeyDown) return true
        } else if (ke.type != KeyEventType.KeyUp) {
            // Returning false for other KeyDown and repeat events leaves them unhandled, so each
            // branch below acts once per key release.
            return false
        }
        // While loading, only Back/Escape do anything (they leave the screen); every other key is
        // consumed.
        if (vm.loading) {
            if (ke.key == Key.Back || ke.key == Key.Escape) nav.popBackStack()
            return true
        }

        if (vm.choosingLayout) {
            // Free up is a selector target placed after the layouts.
            val count = MultiLayout.entries.size
            val onFreeUp = selectorCursor.intValue == count
            when (ke.key) {
                // Left stops at column 0.
                Key.DirectionLeft -> if (!onFreeUp && selectorCursor.intValue % 3 > 0) selectorCursor.intValue -= 1
                // Right stops at column 2 or at the last layout of a short final row.
                Key.DirectionRight -> if (!onFreeUp && selectorCursor.intValue % 3 < 2 && selectorCursor.intValue + 1 < count) selectorCursor.intValue += 1
                // From Free up, Up lands three entries before the end (e.g. with 6 layouts, 6 goes
                // to 3). From the top row, `return true` leaves the cursor unchanged.
                Key.DirectionUp -> selectorCursor.intValue =
                    if (onFreeUp) count - 3 else if (selectorCursor.intValue >= 3) selectorCursor.intValue - 3 else return true
                Key.DirectionDown -> if (!onFreeUp) {
                    // When no layout sits three entries below, Down moves onto Free up only if it
                    // is offered; otherwise the cursor stays.
                    if (selectorCursor.intValue + 3 < count) selectorCursor.intValue += 3
                    else if (vm.canFreeUp) selectorCursor.intValue = count // last row steps down onto Free up
                }
                Key.DirectionCenter, Key.Enter -> if (onFreeUp) vm.openFreeUp()
                else MultiLayout.entries.getOrNull(selectorCursor.intValue)?.let(vm::chooseLayout)
                // Back returns to the grid when one can be shown, otherwise it leaves the screen.
                Key.Back, Key.Escape -> if (vm.canReturnToGrid) vm.cancelLayoutSelection() else nav.popBackStack()
                else -> Unit
            }
            return true
        }

        if (cellMenuVisible.value) {
            // The actions are rebuilt on every key, so the focus bounds follow the current action
            // list.
            val actions = buildCellActions(vm, cellTracksNonce, cellMenuVisible, players, liveCaptionPrefs)
            when (ke.key) {
                Key.DirectionUp -> cellMenuFocus.intValue =
                    (cellMenuFocus.intValue - 1).coerceAtLeast(0)
                Key.DirectionDown -> cellMenuFocus.intValue =
                    (cellMenuFocus.intValue + 1).coerceAtMost((actions.size - 1).coerceAtLeast(0))
                Key.DirectionCenter, Key.Enter ->
                    actions.getOrNull(cellMenuFocus.intValue)?.second?.invoke()
                Key.Back, Key.Escape -> cellMenuVisible.value = false
                else -> Unit
            }
            return true
        }

        if (vm.pickerCell != null) {
            if (vm.pickerPane == PickerPane.CATEGORIES) {
                when (ke.key) {
                    Key.Back, Key.Escape, Key.DirectionLeft -> vm.closePicker()
                    Key.DirectionUp -> pickerCatFocus.intValue =
                        (pickerCatFocus.intValue - 1).coerceAtLeast(0)
                    Key.DirectionDown -> pickerCatFocus.intValue =
                        (pickerCatFocus.intValue + 1).coerceAtMost(vm.categories.size)
                    // Page through the category list.
                    in GuideNav.PAGE_KEYS -> GuideNav.pageDirection(ke.key)?.let {
                        pickerCatFocus.intValue =
                            GuideNav.page(pickerCatFocus.intValue, vm.categories.size + 1, it, visibleRows = 8)
                    }
                    Key.DirectionCenter, Key.Enter, Key.DirectionRight -> {
                        // The channel focus restarts at the top for the newly selected category.
                        pickerChFocus.intValue = 0
                        vm.selectPickerCategory(vm.categoryIdAt(pickerCatFocus.intValue))
                    }
                    else -> Unit
                }
            } else {
                when (ke.key) {
                    Key.Back, Key.Escape -> vm.focusCategoriesPane()
                    Key.DirectionLeft -> vm.focusCategoriesPane()
                    Key.DirectionUp -> pickerChFocus.intValue =
                        (pickerChFocus.intValue - 1).coerceAtLeast(0)
                    Key.DirectionDown -> pickerChFocus.intValue =
                        (pickerChFocus.intValue + 1).coerceAtMost((vm.pickerChannels.size - 1).coerceAtLeast(0))
                    in GuideNav.PAGE_KEYS -> GuideNav.pageDirection(ke.key)?.let {
                        pickerChFocus.intValue =
                            GuideNav.page(pickerChFocus.intValue, vm.pickerChannels.size, it, visibleRows = 8)
                    }
                    Key.DirectionCenter, Key.Enter ->
                        vm.pickerChannels.getOrNull(pickerChFocus.intValue)?.let(vm::pickChannel)
                    else -> Unit
                }
            }
            return true
        }

        // Fullscreen: Center/Enter and Back leave it; the captions key toggles
        // captions for the fullscreen tile.
        if (vm.fullscreenCell != null) {
            when (ke.key) {
                Key.DirectionCenter, Key.Enter, Key.Back, Key.Escape -> vm.exitFullscreen()
                Key(175) -> // KEYCODE_CAPTIONS — per-tile, same rules as the grid
                    vm.fullscreenCell?.let { toggleTileCaptions(vm, liveCaptionPrefs, it) }
                else -> Unit
            }
            return true
        }

        // Grid keys. Unmatched keys return false so other handlers can still receive them.
        when (ke.key) {
            Key.DirectionLeft -> vm.moveFocus(-1, 0)
            Key.DirectionRight -> vm.moveFocus(1, 0)
            Key.DirectionUp -> vm.moveFocus(0, -1)
            Key.DirectionDown -> vm.moveFocus(0, 1)
            // Keyboard equivalent of long OK: opens the cell menu on its first action.
            Key.Menu -> {
                cellMenuFocus.intValue = 0
                cellMenuVisible.value = true
            }
            // KEYCODE_CAPTIONS — toggles captions on the focused tile.
            Key(175) -> toggleTileCaptions(vm, liveCaptionPrefs, vm.focused)
            Key.DirectionCenter, Key.Enter -> {
                val cell = vm.cells.getOrNull(vm.focused)
                // Null, as in an out-of-range focus, or any other status opens the picker for that
                // slot.
                when (cell?.status) {
                    CellStatus.PLAYING -> vm.enterFullscreen(vm.focused)
                    CellStatus.ERROR, CellStatus.DROPPED -> vm.reloadCell(vm.focused) // OK re-attempts a failed/stopped slot
                    else -> vm.openPicker(vm.focused)
                }
            }
            Key.Back, Key.Escape -> nav.popBackStack()
            else -> return false
        }
        return true
    }
}
