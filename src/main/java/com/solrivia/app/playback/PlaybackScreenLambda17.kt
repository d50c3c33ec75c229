/*
 * Captures one embedded subtitle, the playback request, a coroutine scope, the app graph, the
 * engine host, a float callback and many pieces of Compose state. When invoked with no arguments,
 * it forwards all of them unchanged to playbackScreenLambda17.
 */
package com.solrivia.app.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.emby.EmbyEmbeddedSubtitle
import com.solrivia.app.playback.engine.VodEngineHost
import kotlinx.coroutines.CoroutineScope

internal class PlaybackScreenLambda17(val subtitle: EmbyEmbeddedSubtitle, val request: PlaybackRequest, val scope: CoroutineScope, val selectedIndex: MutableIntState, val isLoading: MutableState<Boolean>, val errorMessage: MutableState<String?>, val subtitleTracks: MutableState<List<EmbyEmbeddedSubtitle>>, val showSubtitles: MutableState<Boolean>, val playbackPosition: State<Long>, val graph: AppGraph, val pendingSeek: MutableState<Long>, val activeSubtitle: MutableState<String?>, val host: VodEngineHost, val onDone: Function1<Float, Unit>, val busy: MutableState<Boolean>, val ready: MutableState<Boolean>, val attempts: MutableIntState, val offset: MutableIntState, val lastSubtitle: MutableState<String?>, val overlay: MutableState<Boolean>, val progress: MutableIntState, ) : Function0<Unit> {
    /**
     * Arguments are passed by position, so reordering the constructor fields or the function's
     * parameters without the other would swap same-typed states such as the several
     * MutableIntState values.
     */
    override fun invoke() = playbackScreenLambda17(subtitle, request, scope, selectedIndex, isLoading, errorMessage, subtitleTracks, showSubtitles, playbackPosition, graph, pendingSeek, activeSubtitle, host, onDone, busy, ready, attempts, offset, lastSubtitle, overlay, progress)
}
