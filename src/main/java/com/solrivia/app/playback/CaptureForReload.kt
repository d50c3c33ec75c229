/*
 * Writes unfinished progress for one item using the caller's position and duration, and holds the
 * shared mutex so it never overlaps other writes that take that lock.
 */
package com.solrivia.app.playback

import androidx.compose.runtime.MutableState
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbySession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Checkpoint progress before a source reload. Runs under the report mutex.
internal suspend fun captureForReload(
    reportMutex: Mutex,
    graph: AppGraph,
    item: PlaybackItem,
    position: Long,
    duration: Long,
    embySession: MutableState<EmbySession?>,
) {
    reportMutex.withLock {
        // The session is read only after the lock is acquired, so a call that had to wait uses the
        // latest value.
        val session = embySession.value
        persistVodProgress(
            graph,
            item,
            session,
            position,
            duration,
            finished = false,
        )
    }
}
