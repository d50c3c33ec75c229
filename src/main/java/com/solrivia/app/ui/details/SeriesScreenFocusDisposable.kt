package com.solrivia.app.ui.details

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// On non-mobile layouts, hands focus back to the season list when disposed.
class SeriesScreenFocusDisposable(private val isMobile: Boolean, private val uiScope: CoroutineScope, private val seasonFocus: FocusRequester) : DisposableEffectResult {
    override fun dispose(){
        // dispose cannot suspend, so the retrying focus request is launched and runs after dispose
        // returns.
        if (!isMobile) uiScope.launch { seasonFocus.requestFocusRetrying() }
    }
}
