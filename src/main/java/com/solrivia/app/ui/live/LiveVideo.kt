package com.solrivia.app.ui.live

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.media3.common.PlaybackException
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.engine.EngineKind
import com.solrivia.app.playback.engine.EngineVideo
import com.solrivia.app.playback.engine.LiveEngineCallbacks
import com.solrivia.app.playback.engine.LiveEngineCallbacksRelay
import com.solrivia.app.playback.engine.LiveEngineHost
import com.solrivia.app.playback.engine.LiveLoad
import com.solrivia.app.playback.engine.VlcFailure

/**
 * The live picture: the screen's [LiveEngineHost] (its keys seek and pick captions on it),
 * reloaded on every play token and drawn at the channel's [pictureMode]. The engine is the
 * channel's own choice, else the account's ("vlc" picks VLC, anything else ExoPlayer). [onFailed]
 * reports whether the current stream failed (true) or started (false), so OK can offer a retry;
 * [onTracks] lets the screen apply its caption choice to a new track set.
 */
@Composable
internal fun LiveVideo(
    graph: AppGraph,
    vm: LivePlayerViewModel,
    engines: LiveEngineHost,
    relay: LiveEngineCallbacksRelay,
    pictureMode: PictureMode,
    onFailed: (Boolean) -> Unit,
    onTracks: () -> Unit,
    modifier: Modifier,
) {
    DisposableEffect(engines) { LiveEngineRelease(engines) }
    relay.target = remember(onFailed, onTracks) {
        object : LiveEngineCallbacks {
            override fun onReady(kind: EngineKind) = onFailed(false)
            override fun onRendered() = onFailed(false)
            override fun onExoError(error: PlaybackException) = onFailed(true)
            override fun onExoTracksUnplayable(reason: String) = onFailed(true)
            override fun onVlcFailure(f: VlcFailure) = onFailed(true)
            override fun onTracksChanged() = onTracks()
        }
    }
    LaunchedEffect(vm.playToken) {
        val channel = vm.playingChannel
        if (channel == null) {
            engines.active.stop()
            return@LaunchedEffect
        }
        vm.awaitEngineConfig()
        val url = vm.resolvePlayUrl(channel)
        if (url == null) {
            engines.active.stop()
            onFailed(true)
            return@LaunchedEffect
        }
        val choice = vm.channelEngine(channel.streamId) ?: vm.accountEngine
        val engine = engines.activate(if (choice == "vlc") EngineKind.VLC else EngineKind.EXO)
        engine.load(
            LiveLoad(
                url = url,
                hlsHint = vm.liveIsHls,
                // Catch-up plays its archive from the start; live joins at the edge.
                startAtMs = null,
                http = vm.playbackHttp(graph.liveStreamHttp),
                userAgent = vm.playbackUserAgent(url),
            ),
        )
    }
    EngineVideo(engines.active, modifier, pictureMode)
}
