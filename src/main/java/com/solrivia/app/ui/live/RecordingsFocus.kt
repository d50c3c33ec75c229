package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState

/**
 * Moves [focus] by [delta] (+1 / -1) to the next [RecItem] in [display], skipping headers; when
 * none lies that way, focus stays where it is.
 */
internal fun moveFocus(display: List<RecDisplay>, focus: MutableIntState, delta: Int) {
    var i = focus.intValue
    do {
        i += delta
        if (i < 0 || i >= display.size) return
    } while (display[i] !is RecItem)
    focus.intValue = i
}
