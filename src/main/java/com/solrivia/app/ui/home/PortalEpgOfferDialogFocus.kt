package com.solrivia.app.ui.home

import androidx.compose.ui.focus.FocusRequester

/** Requests focus on [requester], ignoring any failure. */
internal fun requestFirstFocus(requester: FocusRequester) {
    // requestFocus throws when no node holds the requester yet; that failure is dropped.
    runCatching { requester.requestFocus() }
}
