package com.solrivia.app.ui.settings

/** Empties the app caches and returns the value reported by the clear. */
suspend fun SettingsViewModel.clearAppCaches(): Long = graph.caches.clear()
