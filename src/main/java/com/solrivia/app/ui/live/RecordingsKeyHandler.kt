package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.navigation.NavController

import com.solrivia.app.ui.common.OkLongPress
import com.solrivia.app.ui.common.onKey

/**
 * Android-TV input for the recordings screen: Back/Escape leave; DPAD_UP/DOWN move the selection
 * (they act on key-down and swallow key-up, every other key acts on key-up); OK plays an
 * unscheduled recording; OK held or MENU/DELETE brings up the delete confirmation, where OK
 * deletes and Back/Escape cancels. All state it touches (focus / confirmDelete / focusedItem)
 * is hoisted in the screen.
 */
internal class RecordingsKeyHandler(
    private val okLongPress: OkLongPress,
    private val focusedItem: RecItem?,
    private val nav: NavController,
    private val confirmDelete: MutableState<Boolean>,
    private val vm: RecordingsViewModel,
    private val display: List<RecDisplay>,
    private val focus: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // A long press is handled before anything else. It opens the confirmation only when none
        // is showing and a row is focused; otherwise it reports the key as unhandled.
        if (okLongPress.onKey(event, onLongPress = {
                if (!confirmDelete.value && focusedItem != null) { confirmDelete.value = true; true } else false
            })
        ) return true
        // Up/Down count as movement only outside the dialog. Inside it they take the key-up path
        // and are ignored.
        val isVertical = !confirmDelete.value && (event.key == Key.DirectionUp || event.key == Key.DirectionDown)
        if (isVertical) {
            // The matching key-up is consumed so it never reaches the key-up branches below.
            if (event.type != KeyEventType.KeyDown) return true
        } else if (event.type != KeyEventType.KeyUp) {
            return false
        }
        when {
            // While the dialog is open, every key-up is consumed, even keys it doesn't handle.
            confirmDelete.value -> when (event.key) {
                // The dialog closes even when no row is focused and nothing is deleted.
                Key.DirectionCenter, Key.Enter -> { focusedItem?.let { vm.delete(it.rec) }; confirmDelete.value = false }
                Key.Back, Key.Escape -> confirmDelete.value = false
                else -> Unit
            }
            event.key == Key.Back || event.key == Key.Escape -> nav.popBackStack()
            event.key == Key.DirectionUp -> moveFocus(display, focus, -1)
            event.key == Key.DirectionDown -> moveFocus(display, focus, +1)
            event.key == Key.DirectionCenter || event.key == Key.Enter ->
                focusedItem?.takeIf { !it.scheduled }?.let { vm.play(it.rec, nav) }
            event.key == Key.Menu || event.key == Key.Delete -> if (focusedItem != null) confirmDelete.value = true
            else -> return false
        }
        return true
    }
}
