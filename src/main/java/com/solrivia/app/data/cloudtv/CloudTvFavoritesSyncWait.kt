package com.solrivia.app.data.cloudtv

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Waits [delayMs] (when positive), then fires sync for [accountKey] on the sync's own scope. */
suspend fun CloudTvFavoritesSync.waitThenSync(delayMs: Long, accountKey: String) {
    if (delayMs > 0) delay(delayMs)
    // The launch is not awaited, so this returns before the sync finishes.
    scope.launch { sync(accountKey) }
}
