package com.solrivia.app.ui.nav

import androidx.compose.ui.focus.FocusRequester

// Request focus on the stayFocus anchor, ignoring any failure.
internal fun requestStayFocus(stayFocus: FocusRequester) {
    // An unattached requester throws from requestFocus; runCatching keeps that from crashing the
    // caller.
    runCatching { stayFocus.requestFocus() }
}
