/*
 * Suspend action that writes one clock position, fixed when it is built, to the app's preferences
 * each time it is invoked.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import com.solrivia.app.playback.ClockPosition
import kotlinx.coroutines.CoroutineScope

internal class SetClockPosition(
    private val graph: AppGraph,
    private val position: ClockPosition
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        graph.prefs.setClockPosition(position)
    }
}
