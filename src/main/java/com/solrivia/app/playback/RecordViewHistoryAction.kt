/*
 * Tries to write a viewed-title entry for one playback item into view history. When nothing is
 * written, it clears the item from a shared atomic reference.
 */
package com.solrivia.app.playback

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.history.viewedTitleFor
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

private class RecordViewHistoryAction(private val historyRecorded: AtomicReference<PlaybackItem?>, private val item: PlaybackItem, private val graph: AppGraph, ) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val recorded =
            runCatching {
                val records = graph.accounts.currentXtreamAccounts()
                val title =
                    viewedTitleFor(
                        item = item,
                        accounts = records,
                        now = graph.syncClock.now(),
                    )
                // A null title counts as not recorded, the same as a thrown error.
                if (title != null) {
                    graph.viewHistory.record(title)
                    true
                } else {
                    false
                }
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                false
            }
        if (!recorded) {
            // The reference is cleared only if it still holds this exact item, so an item stored
            // there meanwhile is left in place.
            historyRecorded.compareAndSet(item, null)
        }
    }
}
