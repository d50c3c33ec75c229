package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph

/** Clears every parental control setting in the store. */
suspend fun clearAllParentalControls(graph: AppGraph) {
    // Suspends until the store call returns, so call it from a coroutine.
    graph.parental.clearAll()
}
