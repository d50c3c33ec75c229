package com.solrivia.app.ui.common

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Waits one frame, then requests focus and shows the software keyboard. */
internal suspend fun showTvTextEditKeyboard(
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
) {
    // Waiting a frame lets the focus target attach; an earlier requestFocus can throw.
    withFrameNanos { }
    focusRequester.requestFocus()
    keyboard?.show()
}
