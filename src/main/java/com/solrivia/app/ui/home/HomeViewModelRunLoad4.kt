package com.solrivia.app.ui.home

import kotlinx.coroutines.Job

/** Refreshes Continue Watching after the given load job completes. */
internal suspend fun HomeViewModel.awaitLoadThenRefresh(thisJob: Job?) {
    // A null job means no wait; the refresh runs at once.
    thisJob?.join()
    refreshContinueWatching()
}
