package com.solrivia.app.playback

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbyQuality
import com.solrivia.app.data.emby.EmbySession
import kotlin.jvm.internal.Ref

/**
 * Opens an Emby playback session for the item at the current start position
 * with the requested quality.
 */
internal suspend fun startPlaybackSession(
    graph: AppGraph,
    item: PlaybackItem,
    startPositionMs: Ref.LongRef,
    quality: EmbyQuality,
): EmbySession? = item.embyItemId?.let { embyItemId ->
    graph.emby.startPlayback(
        itemId = embyItemId,
        startPositionMs = startPositionMs.element,
        quality = quality,
    )
}
