/*
 * Persists a progress report marked finished for one item and session while holding a shared
 * mutex, so it cannot overlap other reports that lock the same instance.
 */
package com.solrivia.app.playback

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbySession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private class ReportVodProgressAction(private val reportMutex: Mutex, private val graph: AppGraph, private val item: PlaybackItem, private val session: EmbySession, private val reportPosition: Long, private val duration: Long, ) {
    suspend operator fun invoke() {
        reportMutex.withLock {
            // The position and the player duration are the values captured when this action was
            // built.
            persistVodProgress(
                graph = graph,
                item = item,
                session = session,
                positionMs = reportPosition,
                playerDurationMs = duration,
                finished = true,
            )
        }
    }
}
