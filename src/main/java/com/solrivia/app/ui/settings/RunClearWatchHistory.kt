package com.solrivia.app.ui.settings

/** Forgets everything that has been watched. */
suspend fun SettingsViewModel.runClearWatchHistory() = graph.clearWatchHistory()
