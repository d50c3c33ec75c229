/*
 * Requests focus, catching any exception so it never reaches the caller.
 */
package com.solrivia.app.ui.common

import androidx.compose.ui.focus.FocusRequester

/** Swallows [FocusRequester.requestFocus] failures. */
internal suspend fun FocusRequester.requestTvErrorFocus() {
    runCatching { requestFocus() }
}
