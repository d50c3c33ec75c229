package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph

/** Removes only the locked entries from the parental store. */
suspend fun clearAllLockedParentalControls(graph: AppGraph) {
    // This is a suspending store call, so the calling coroutine waits until clearing completes.
    graph.parental.clearAllLocked()
}
