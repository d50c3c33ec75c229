/*
 * Suspends while storing the chosen theme preset in the graph's preferences.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import com.solrivia.app.ui.theme.ThemeOptions

suspend fun saveThemePreset(graph: AppGraph, preset: ThemeOptions.ThemePreset) {
    graph.prefs.setThemePreset(preset)
}
