/*
 * Records a progress report that is not final, with the current position, duration and pause flag.
 * It runs under the progress mutex shared with the start and final reports. Nothing is written
 * once the session is marked finalized, and Emby progress depends on whether the start report has
 * opened the session.
 */
package com.solrivia.app.playback

import androidx.compose.runtime.MutableState
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbySession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun reportPausedProgress(
    progressReportMutex: Mutex,
    graph: AppGraph,
    item: PlaybackItem,
    embySession: EmbySession?,
    reportPosition: Long,
    duration: Long,
    paused: Boolean,
    sessionFinalizedState: MutableState<Boolean>,
    embySessionOpenState: MutableState<Boolean>,
) {
    progressReportMutex.withLock {
        // The finalized flag is read inside the lock, so the check and the write form one critical
        // section.
        if (!sessionFinalizedState.value) {
            // embyProgressAllowed carries whether reportStart has completed, read under the same mutex
            // that guards its update.
            persistVodProgress(
                graph = graph,
                item = item,
                session = embySession,
                positionMs = reportPosition,
                playerDurationMs = duration,
                finished = false,
                isPaused = paused,
                embyProgressAllowed = embySessionOpenState.value,
            )
        }
    }
}
