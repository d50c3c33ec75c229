/*
 * Suspend action holding one clock transparency value; invoking it passes that value to the
 * preferences setter, so repeated calls write the same value.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import com.solrivia.app.playback.ClockTransparency
import kotlinx.coroutines.CoroutineScope

internal class SetClockTransparency(
    private val graph: AppGraph,
    private val transparency: ClockTransparency
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        graph.prefs.setClockTransparency(transparency)
    }
}
