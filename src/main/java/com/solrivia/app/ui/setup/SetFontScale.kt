package com.solrivia.app.ui.setup

/** Stores the chosen font [scale] in the prefs. */
private suspend fun SetupViewModel.setFontScale(scale: Float) = graph.prefs.setFontScale(scale)
