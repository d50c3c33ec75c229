package com.solrivia.app.ui.sports

/** Orders EPG cache entries by [SportsViewModel.EpgEntry.atMs], oldest first. */
private val pruneEpgOrder = compareBy<Map.Entry<*, SportsViewModel.EpgEntry>> { it.value.atMs }
