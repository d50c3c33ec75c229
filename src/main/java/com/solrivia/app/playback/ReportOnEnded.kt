/*
 * Passes finished = true with the caller's position and duration, while the reload checkpoint
 * passes false, and sharing one mutex keeps these writes from running at once.
 */
package com.solrivia.app.playback

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbySession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Stopped progress report when playback ends, serialized under the report mutex.
internal suspend fun reportOnEnded(
    reportMutex: Mutex,
    graph: AppGraph,
    item: PlaybackItem,
    session: EmbySession?,
    position: Long,
    duration: Long,
) {
    reportMutex.withLock {
        persistVodProgress(graph, item, session, position, duration, finished = true)
    }
}
