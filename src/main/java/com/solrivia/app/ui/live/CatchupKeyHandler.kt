/*
 * Handles remote and keyboard keys for the catch-up screen in two modes. With no channel chosen,
 * it moves focus through the channel list and opens the focused channel. With a channel chosen, it
 * moves focus through that channel's programme rows, switches days, and picks a programme or
 * retries a failed load. State changes go through the view model's focus and day fields, vm.close,
 * or the openChannel, pickDay and pickProgram calls. The return value tells the caller whether the
 * key was consumed.
 */
package com.solrivia.app.ui.live

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.navigation.NavController
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

internal class CatchupKeyHandler(
    private val channel: XtLiveStream?,
    private val nav: NavController,
    private val vm: CatchupViewModel,
    private val channels: List<XtLiveStream>,
    private val rows: List<EpgProgram>,
    private val days: List<CatchupDay>,
    private val accountKey: String,
) : (KeyEvent) -> Boolean {
    @Suppress("CognitiveComplexMethod")
    override fun invoke(event: KeyEvent): Boolean {
        val k = event.key
        // Up/Down and page keys act on KeyDown and consume the matching KeyUp;
        // every other key acts on KeyUp only.
        if (k == Key.DirectionUp || k == Key.DirectionDown || k in GuideNav.PAGE_KEYS) {
            // A KeyUp of these keys returns true, so it is consumed after the KeyDown has already
            // acted.
            if (event.type != KeyEventType.KeyDown) return true
        } else if (event.type != KeyEventType.KeyUp) {
            // Returning false leaves the KeyDown of every other key to other handlers.
            return false
        }
        var handled = false
        // A null channel means the channel list is showing; otherwise the programme rows of
        // channel are showing.
        if (channel == null) {
            when {
                k == Key.Back || k == Key.Escape -> {
                    nav.popBackStack()
                    handled = true
                }
                k == Key.DirectionUp -> {
                    // Clamped at 0, so Up on the first channel keeps focus at 0.
                    vm.channelFocus = (vm.channelFocus - 1).coerceAtLeast(0)
                    handled = true
                }
                k == Key.DirectionDown -> {
                    // Clamped to size minus one, and to 0 when the list is empty; for example,
                    // with 5 channels, focus 4 stays 4.
                    vm.channelFocus = (vm.channelFocus + 1).coerceAtMost((channels.size - 1).coerceAtLeast(0))
                    handled = true
                }
                k in GuideNav.PAGE_KEYS -> {
                    // A null direction leaves focus unchanged, yet the key is still reported
                    // handled.
                    GuideNav.pageDirection(k)?.let {
                        vm.channelFocus = GuideNav.page(vm.channelFocus, channels.size, it, 8)
                    }
                    handled = true
                }
                k == Key.DirectionCenter || k == Key.Enter -> {
                    openChannel(channels, vm, days, vm.channelFocus)
                    handled = true
                }
            }
        } else {
            when {
                k == Key.Back || k == Key.Escape -> {
                    // In programme mode, Back calls vm.close instead of popping the back stack.
                    vm.close()
                    handled = true
                }
                k == Key.DirectionUp -> {
                    vm.programFocus = (vm.programFocus - 1).coerceAtLeast(0)
                    handled = true
                }
                k == Key.DirectionDown -> {
                    vm.programFocus = (vm.programFocus + 1).coerceAtMost((rows.size - 1).coerceAtLeast(0))
                    handled = true
                }
                k in GuideNav.PAGE_KEYS -> {
                    GuideNav.pageDirection(k)?.let {
                        vm.programFocus = GuideNav.page(vm.programFocus, rows.size, it, 8)
                    }
                    handled = true
                }
                k == Key.DirectionLeft -> {
                    // The day index is passed unclamped, so from day 0 pickDay receives -1.
                    pickDay(days, vm, vm.dayIndex - 1)
                    handled = true
                }
                k == Key.DirectionRight -> {
                    pickDay(days, vm, vm.dayIndex + 1)
                    handled = true
                }
                k == Key.DirectionCenter || k == Key.Enter -> {
                    // On error, Enter retries loading the day.
                    if (vm.programsError != null) {
                        pickDay(days, vm, vm.dayIndex)
                    } else {
                        pickProgram(channel, rows, vm, nav, accountKey, vm.programFocus)
                    }
                    handled = true
                }
            }
        }
        // Keys that match no branch return false and pass on.
        return handled
    }
}
