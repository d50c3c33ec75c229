/*
 * Serves as a DisposableEffect body that holds a lifecycle owner, the heartbeat target state, the
 * request, the engine host, the graph, a mutex and many Compose states. It passes them, together
 * with the effect's scope, to playbackScreenLambda5 and returns that result as the effect's
 * disposal handle.
 */
package com.solrivia.app.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.playback.engine.VodEngineHost
import kotlinx.coroutines.sync.Mutex

internal class PlaybackScreenLambda5(val owner: LifecycleOwner, val state: State<VodPlaybackHeartbeatTarget?>, val request: PlaybackRequest, val host: VodEngineHost, val graph: AppGraph, val loading: MutableState<Boolean>, val errorMessage: MutableState<String?>, val index: MutableIntState, val subtitle: MutableState<String?>, val positionMillis: MutableLongState, val resumed: MutableState<Boolean>, val paused: MutableState<Boolean>, val mutex: Mutex, val visible: MutableState<Boolean>, val ready: MutableState<Boolean>, val pending: MutableState<Long?>, val count: MutableIntState, ) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The effect scope goes last, after every captured value; Compose runs the returned result's
     * dispose when the effect's keys change or it leaves composition.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = playbackScreenLambda5(owner, state, request, host, graph, loading, errorMessage, index, subtitle, positionMillis, resumed, paused, mutex, visible, ready, pending, count, scope)
}
