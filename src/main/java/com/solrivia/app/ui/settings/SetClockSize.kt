/*
 * Suspend action that writes the clock size captured at construction to the app's preferences each
 * time it is invoked.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import com.solrivia.app.playback.ClockSize
import kotlinx.coroutines.CoroutineScope

internal class SetClockSize(
    private val graph: AppGraph,
    private val size: ClockSize
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        graph.prefs.setClockSize(size)
    }
}
