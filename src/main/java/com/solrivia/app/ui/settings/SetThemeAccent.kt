/*
 * Suspend action that passes its captured accent string, unchanged, to the preferences' theme
 * accent setter when invoked.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import kotlinx.coroutines.CoroutineScope

internal class SetThemeAccent(
    private val graph: AppGraph,
    private val accent: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        graph.prefs.setThemeAccent(accent)
    }
}
