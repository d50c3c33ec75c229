/*
 * Writes one VOD progress report through persistVodProgress for a fixed item, session, position
 * and duration. It holds reportMutex for the whole call, so reports that share this mutex run one
 * at a time, and withLock releases the lock even if persisting throws.
 */
package com.solrivia.app.playback

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbySession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reports VOD progress to Emby while holding the report mutex.
 */
internal class PlaybackProgressReport(
    private val reportMutex: Mutex,
    private val graph: AppGraph,
    private val item: PlaybackItem,
    private val session: EmbySession,
    private val reportPosition: Long,
    private val duration: Long,
) {
    suspend fun run() {
        reportMutex.withLock {
            persistVodProgress(graph, item, session, reportPosition, duration, true)
        }
    }
}
