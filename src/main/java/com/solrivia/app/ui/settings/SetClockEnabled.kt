package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import com.solrivia.app.playback.ClockSettings
import kotlinx.coroutines.CoroutineScope

// Toggles the clock overlay relative to the current settings.
internal class SetClockEnabled(
    private val graph: AppGraph,
    private val clock: ClockSettings
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Writes the opposite of clock.enabled as read at this moment. The stored preference is
        // not read back first.
        graph.prefs.setClockEnabled(!clock.enabled)
    }
}
