/*
 * Requests focus, catching and dropping any exception so the caller continues.
 */
package com.solrivia.app.ui.common

import androidx.compose.ui.focus.FocusRequester

/** Swallows [FocusRequester.requestFocus] failures. */
internal suspend fun FocusRequester.requestTextSizeFocus() {
    runCatching { requestFocus() }
}
