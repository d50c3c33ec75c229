package com.solrivia.app.data.live

import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.StoredGuide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * Returns the cached provisional guide for [source], or null when [refresh]
 * finishes first. Waits on GuideRepository's provisionalChanges meanwhile;
 * the waiter is cancelled once the select completes.
 */
private suspend fun CoroutineScope.awaitOrShown(
    gs: GuideRepository,
    source: XtreamLiveSource,
    refresh: Deferred<Unit>,
): StoredGuide? {
    // Already cached, so return without waiting on the refresh.
    gs.provisional(source.account.key, "PANEL", source.panelGuideScope)?.let { return it }
    val waiter = async {
        gs.provisionalChanges.first {
            gs.provisional(source.account.key, "PANEL", source.panelGuideScope) != null
        }
        gs.provisional(source.account.key, "PANEL", source.panelGuideScope)
    }
    return try {
        // Select is biased to the first clause, so a finished refresh wins ties and yields null.
        select<StoredGuide?> {
            refresh.onAwait { null }
            waiter.onAwait { it }
        }
    } finally {
        // This also runs on cancellation, so the waiter never outlives this call.
        waiter.cancel()
    }
}
