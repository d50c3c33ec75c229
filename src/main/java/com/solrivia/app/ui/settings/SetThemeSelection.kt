/*
 * Suspend action that hands the theme selection string it was built with, unchanged, to the
 * preferences setter when invoked.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import kotlinx.coroutines.CoroutineScope

internal class SetThemeSelection(
    private val graph: AppGraph,
    private val selection: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        graph.prefs.setThemeSelection(selection)
    }
}
