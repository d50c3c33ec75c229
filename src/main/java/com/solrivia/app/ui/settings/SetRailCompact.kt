/*
 * Suspend action that sets the compact-rail flag to the value it was built with, rather than
 * flipping the stored one.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import kotlinx.coroutines.CoroutineScope

internal class SetRailCompact(
    private val graph: AppGraph,
    private val compact: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        graph.prefs.setRailCompact(compact)
    }
}
