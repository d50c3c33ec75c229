package com.solrivia.app.ui.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
private fun RequestFocusOnLoad(cloudFocus: FocusRequester) {
    // Keyed on Unit, so this runs once per composition entry and never retries focus.
    LaunchedEffect(Unit) {
        // Focus may fail if the target is not yet attached; ignore that.
        runCatching { cloudFocus.requestFocus() }
    }
}
