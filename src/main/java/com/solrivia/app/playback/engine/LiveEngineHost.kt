package com.solrivia.app.playback.engine

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solrivia.app.AppGraph
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.videolan.libvlc.LibVLC

/**
 * Holds the active playback engine and swaps it between ExoPlayer and VLC.
 *
 * The published [active] engine is a Compose `State`, so readers recompose when a
 * switch replaces the backend.
 */
internal class LiveEngineHost(
    private val graph: AppGraph,
    private val relay: LiveEngineCallbacks,
) {
    /** The engine currently driving playback. */
    var active: PlayerEngine by mutableStateOf<PlayerEngine>(ExoEngine(graph, relay))
        private set

    /** True iff VLC may be offered at all. */
    val vlcAvailable: Boolean get() = graph.vlcRuntime.usable

    /**
     * Activate [kind], tearing down the previous engine. EXO needs no runtime; VLC's
     * [LibVLC] is resolved here on the IO dispatcher.
     *
     * Returns the engine that is NOW active — the requested one on success, or the
     * previous (still live) one if [kind] could not be constructed.
     */
    suspend fun activate(kind: EngineKind): PlayerEngine {
        // Requesting the kind already active returns it as is, without rebuilding or releasing
        // anything.
        if (active.kind == kind) return active
        val vlc = if (kind == EngineKind.VLC) {
            // Resolving LibVLC may be slow, so it runs off the caller's thread. A null result
            // means the runtime is unusable.
            withContext(Dispatchers.IO) { graph.vlcRuntime.libVlcOrNull() }
        } else {
            null
        }
        val next = when (kind) {
            EngineKind.EXO -> ExoEngine(graph, relay)
            EngineKind.VLC -> {
                // With no runtime, the current engine keeps playing and nothing is released.
                vlc ?: return active
                try {
                    VlcEngine(vlc, relay, network = { LiveHealth.network(graph.appContext) }, fonts = graph.vlcFonts)
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Throwable) {
                    // Construction failed: latch the runtime unusable and keep the current
                    // engine playing.
                    graph.vlcRuntime.markBroken()
                    Log.w("LiveEngine", "VLC construction failed (${error.javaClass.simpleName})")
                    return active
                }
            }
        }
        // The new engine is published before the old one is released, so the engine being torn
        // down is never the published one.
        val previous = active
        active = next
        previous.release()
        return next
    }

    /**
     * Only the current engine needs release here, because each switch already released the one it
     * replaced.
     */
    fun releaseAll() {
        active.release()
    }
}
