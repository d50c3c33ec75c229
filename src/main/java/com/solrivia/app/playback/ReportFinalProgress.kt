/*
 * Writes the last known position as a finished progress report. It holds the progress mutex shared
 * with the start and paused reports, so this write never interleaves with theirs.
 */
package com.solrivia.app.playback

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbySession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

internal suspend fun reportFinalProgress(
    progressReportMutex: Mutex,
    graph: AppGraph,
    item: PlaybackItem,
    embySession: EmbySession?,
    lastPosition: Ref.LongRef,
) {
    progressReportMutex.withLock {
        // No player duration is passed, only 0 with finished set to true.
        persistVodProgress(
            graph = graph,
            item = item,
            session = embySession,
            positionMs = lastPosition.element,
            playerDurationMs = 0L,
            finished = true,
        )
    }
}
