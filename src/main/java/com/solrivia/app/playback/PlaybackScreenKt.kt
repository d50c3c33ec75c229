package com.solrivia.app.playback

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbyPlayMethod
import com.solrivia.app.data.emby.EmbySession
import com.solrivia.app.data.resume.ResumeEntry

// ---------- Helpers ----------

private fun formatMs(ms: Long): String {
    // Negative input clamps to 0:00; for example, 3_725_000 gives "1:02:05" and 65_000 gives
    // "1:05".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

private const val UP_NEXT_SECONDS = 10

/**
 * Persist VOD progress to the recording resume store, the Xtream resume store
 * and, for Emby items, report it to the Emby server.
 */
internal suspend fun persistVodProgress(
    graph: AppGraph,
    item: PlaybackItem,
    session: EmbySession?,
    positionMs: Long,
    playerDurationMs: Long,
    finished: Boolean,
    isPaused: Boolean = false,
    embyProgressAllowed: Boolean = true,
) {
    // A non-positive player duration falls back to the item's metadata, then to 0, and a zero
    // duration never counts as completed.
    val duration = if (playerDurationMs > 0) playerDurationMs else (item.durationMs ?: 0L)
    // Consider playback complete when >= 95% watched; avoid storing a resume
    // position that is trivially small (< 15 seconds).
    val isCompleted = duration > 0 && positionMs >= (duration * 95 / 100)

    // Save the recording resume position.
    item.recordingResumeKey?.let { key ->
        graph.recordingResume.save(key, positionMs, duration)
    }

    // Update the local resume store for Xtream sources.
    item.xtreamResumeKey?.let { resumeKey ->
        if (isCompleted) {
            // Completed items drop their Xtream resume entry, while the recording resume store
            // above still saves the full position.
            graph.resume.remove(resumeKey)
        } else if (positionMs > 15_000L) {
            graph.resume.upsert(
                ResumeEntry(
                    contentId = resumeKey,
                    title = item.title,
                    containerExt = item.containerExt.orEmpty(),
                    imageUrl = item.imageUrl,
                    positionMs = positionMs,
                    durationMs = duration,
                    updatedAt = graph.syncClock.now(),
                )
            )
        } else {
            // Too short to resume — remove any stale entry
            graph.resume.remove(resumeKey)
        }
    }

    // Report playback state to Emby.
    val embyItemId = item.embyItemId ?: return
    // Without a session, Emby reports default to direct play and send null session and source ids.
    val playMethod = session?.playMethod ?: EmbyPlayMethod.DIRECT_PLAY
    // A finished stop report is sent even when embyProgressAllowed is false; that flag only gates
    // interim progress reports.
    if (finished) {
        graph.emby.reportStopped(
            itemId = embyItemId,
            positionMs = positionMs,
            playSessionId = session?.playSessionId,
            mediaSourceId = session?.mediaSourceId,
            playMethod = playMethod,
        )
    } else if (embyProgressAllowed) {
        graph.emby.reportProgress(
            itemId = embyItemId,
            positionMs = positionMs,
            isPaused = isPaused,
            playSessionId = session?.playSessionId,
            mediaSourceId = session?.mediaSourceId,
            playMethod = playMethod,
        )
    }
}
