/*
 * Holds the heartbeat target state, the playback request, the engine host, the graph, a mutex and
 * the loading, position, paused and busy states. It hands them, with the DisposableEffectScope, to
 * playbackScreenLambda6 and returns that result as the effect's disposal handle.
 */
package com.solrivia.app.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.playback.engine.VodEngineHost
import kotlinx.coroutines.sync.Mutex

internal class PlaybackScreenLambda6(val state: State<VodPlaybackHeartbeatTarget?>, val request: PlaybackRequest, val host: VodEngineHost, val graph: AppGraph, val loading: MutableState<Boolean>, val positionMillis: MutableLongState, val paused: MutableState<Boolean>, val busy: MutableState<Boolean>, val mutex: Mutex, ) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The mutex is passed by reference, so its locking stays shared with every other holder of the
     * same instance.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = playbackScreenLambda6(state, request, host, graph, loading, positionMillis, paused, busy, mutex, scope)
}
