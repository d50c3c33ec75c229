package com.solrivia.app.ui.settings

/** Forgets every channel that has been tuned. */
suspend fun SettingsViewModel.runClearChannelHistory() = graph.clearChannelHistory()
