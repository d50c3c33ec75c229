/*
 * Turns each key event on the DVR screen into an action and reports whether it was consumed. The
 * OK long-press check runs first on every event; only key-up events go further. While a Confirm is
 * pending it traps every key-up until accepted or dismissed; otherwise keys move focus, act on the
 * focused row or leave the screen.
 */
package com.solrivia.app.ui.recordings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.navigation.NavController
import com.solrivia.app.data.recordings.RecordingManager
import com.solrivia.app.ui.common.OkLongPress
import com.solrivia.app.ui.common.onKey

/**
 * Key handling for the DVR screen: an open confirmation takes the keys first,
 * otherwise they move through the list or act on the focused row.
 */
@Suppress("ReturnCount", "CyclomaticComplexMethod")
internal class DvrKeyHandler(
    val okLongPress: OkLongPress,
    val nav: NavController,
    val focused: DvrRow?,
    val vm: DvrViewModel,
    val confirmState: MutableState<Confirm?>,
    val activeState: State<List<RecordingManager.Active>>,
    val display: List<DvrRow>,
    val focusState: MutableIntState,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean = handleKey(keyEvent)

    private fun handleKey(ev: KeyEvent): Boolean {
        // The long-press lambda does nothing if a prompt is already open, and reports true only if
        // askAbout actually produced a confirmation for the focused row.
        if (okLongPress.onKey(ev) {
                if (readConfirm(confirmState) != null) return@onKey false
                askAbout(confirmState, focused)
                readConfirm(confirmState) != null
            }
        ) {
            return true
        }
        // Key-down and other event types return false here, so each press acts only once, on
        // release.
        if (ev.type != KeyEventType.KeyUp) return false
        val c = readConfirm(confirmState)
        // While a confirmation is open every key-up is consumed, unrelated keys included, so focus
        // cannot move behind the prompt.
        if (c != null) {
            when (ev.key) {
                Key.DirectionCenter, Key.Enter -> {
                    runConfirmed(vm, activeState, c)
                    writeConfirm(confirmState, null)
                }
                Key.Back, Key.Escape -> {
                    writeConfirm(confirmState, null)
                }
                else -> Unit
            }
            return true
        }
        // Starts true and only the else branch clears it, so unmatched keys return false to the
        // caller.
        var handled = true
        when (ev.key) {
            Key.DirectionUp -> moveFocus(display, focusState, -1)
            Key.DirectionDown -> moveFocus(display, focusState, +1)
            Key.DirectionCenter, Key.Enter -> {
                // Items play at once, active and upcoming rows ask first, and a null or other row
                // does nothing but still counts as handled.
                when (val f = focused) {
                    is DvrItem -> vm.play(f.meta, nav)
                    is DvrActive -> askAbout(confirmState, f)
                    is DvrUpcoming -> askAbout(confirmState, f)
                    else -> Unit
                }
            }
            Key.Menu, Key.Delete -> askAbout(confirmState, focused)
            Key.Back, Key.Escape -> nav.popBackStack()
            else -> handled = false
        }
        return handled
    }
}
