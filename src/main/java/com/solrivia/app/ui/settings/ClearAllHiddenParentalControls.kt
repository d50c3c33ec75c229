package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph

/** Removes only the hidden entries from the parental store. */
suspend fun clearAllHiddenParentalControls(graph: AppGraph) {
    // This is a suspending store call, so it must run inside a coroutine scope.
    graph.parental.clearAllHidden()
}
