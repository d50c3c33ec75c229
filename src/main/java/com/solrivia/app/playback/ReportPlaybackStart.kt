/*
 * Sends the Emby start report at the last known position, under the shared progress mutex. A
 * successful report sets the open flag that later paused reports read to allow Emby progress.
 */
package com.solrivia.app.playback

import androidx.compose.runtime.MutableState
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.emby.EmbyPlayMethod
import com.solrivia.app.data.emby.EmbySession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

internal suspend fun reportPlaybackStart(
    progressReportMutex: Mutex,
    graph: AppGraph,
    item: PlaybackItem,
    embySession: EmbySession?,
    lastPosition: Ref.LongRef,
    embySessionState: MutableState<EmbySession?>,
    sessionFinalizedState: MutableState<Boolean>,
    embySessionOpenState: MutableState<Boolean>,
) {
    progressReportMutex.withLock {
        // The identity check skips a start for a session that has since been replaced or
        // finalized.
        if (embySessionState.value === embySession &&
            !sessionFinalizedState.value
        ) {
            // An item with no Emby id leaves the lock without reporting, so the open flag stays
            // false.
            graph.emby.reportStart(
                itemId = item.embyItemId ?: return@withLock,
                positionMs = lastPosition.element,
                playSessionId = embySession?.playSessionId,
                mediaSourceId = embySession?.mediaSourceId,
                playMethod = embySession?.playMethod ?: EmbyPlayMethod.DIRECT_PLAY,
            )
            // This runs only after reportStart returns; if it throws, the flag is not set.
            embySessionOpenState.value = true
        }
    }
}
