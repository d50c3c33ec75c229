package com.solrivia.app.ui.details

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Requests focus, retrying for a short while: the target may not be attached yet when a screen
 * or dialog has just been composed. Returns whether focus was taken.
 */
suspend fun FocusRequester.requestFocusRetrying(attempts: Int = 10, pauseMs: Long = 50L): Boolean {
    repeat(attempts) {
        if (runCatching { requestFocus() }.isSuccess) return true
        delay(pauseMs)
    }
    return false
}
