package com.solrivia.app.ui.common

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Observable flag marking an OK long press as armed.
 */
class OkLongPress {
    /**
     * Compose state, so readers recompose whenever the flag flips.
     */
    var armed by mutableStateOf(false)
}

/** One [OkLongPress] per composable, kept across recompositions. */
@Composable
fun rememberOkLongPress(): OkLongPress = remember { OkLongPress() }

/** Both the D-pad centre and Enter count as OK. */
private fun KeyEvent.isOk(): Boolean = key == Key.DirectionCenter || key == Key.Enter

/**
 * Feeds one key event to the long-press tracker. The first auto-repeat of a held OK calls
 * [onLongPress]; when that reports it acted, the press is armed and its further repeats and its
 * release are consumed, so the release can't also click whatever holds focus (or the first
 * button of a menu the long press opened). Returns whether the event was consumed; every other
 * event, including a short OK, is left to the caller.
 */
fun OkLongPress.onKey(event: KeyEvent, onLongPress: () -> Boolean): Boolean {
    if (!event.isOk()) return false
    if (armed) {
        // Disarmed on the release, which ends the press.
        if (event.type == KeyEventType.KeyUp) armed = false
        return true
    }
    if (event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount == 1 && onLongPress()) {
        armed = true
        return true
    }
    return false
}

/**
 * True for the release of a key that was held long enough to auto-repeat, the long press's
 * end; the repeats arm the tracker, the release disarms it. The caller checks which key it is.
 */
fun OkLongPress.isLongPressEvent(event: KeyEvent): Boolean {
    val native = event.nativeKeyEvent
    return when (native.action) {
        AndroidKeyEvent.ACTION_DOWN -> {
            if (native.repeatCount > 0) armed = true
            false
        }
        AndroidKeyEvent.ACTION_UP -> armed.also { armed = false }
        else -> false
    }
}
