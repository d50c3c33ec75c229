package com.solrivia.app.playback

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbySession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fire one stopped report for the supplied item/position (not re-read from the active player),
 * serialized under the shared [reportMutex].
 */
internal suspend fun finalizeCurrentReport(
    reportMutex: Mutex,
    graph: AppGraph,
    item: PlaybackItem,
    session: EmbySession?,
    position: Long,
    duration: Long,
) {
    // Serialized with the other holders of this mutex. Position and duration are the caller's
    // values, not re-read from the player.
    reportMutex.withLock {
        persistVodProgress(graph, item, session, position, duration, finished = true)
    }
}
