/*
 * Holds one active VOD engine in Compose state, starting with an ExoPlayer engine. activate()
 * swaps it for another kind, loading libVLC on the IO dispatcher. If libVLC is unavailable or
 * construction fails, it keeps the current engine. The new engine is published before the old one
 * is released.
 */
package com.solrivia.app.playback.engine

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.solrivia.app.AppGraph
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class VodEngineHost(
    private val graph: AppGraph,
    private val relay: LiveEngineCallbacks,
    touchControls: Boolean,
) {
    /**
     * Compose state lets readers of active recompose when the engine is swapped.
     */
    private val activeState: MutableState<VodPlayerEngine> =
        mutableStateOf(VodExoEngine(graph, relay, touchControls))

    /**
     * The setter forwards to the current engine, and each new engine receives this value when it
     * is built.
     */
    var touchControls: Boolean = touchControls
        set(enabled) {
            field = enabled
            active.setTouchControls(enabled)
        }

    val active: VodPlayerEngine
        get() = activeState.value

    val vlcAvailable: Boolean get() = graph.vlcRuntime.usable

    suspend fun activate(kind: EngineKind): VodPlayerEngine {
        // Asking for the current kind returns the existing engine without building a new one.
        if (active.kind == kind) return active

        // libVLC is loaded off the main thread.
        val vlc = if (kind == EngineKind.VLC) {
            withContext(Dispatchers.IO) { graph.vlcRuntime.libVlcOrNull() }
        } else {
            null
        }
        val next: VodPlayerEngine = when (kind) {
            EngineKind.EXO -> VodExoEngine(graph, relay, touchControls)
            EngineKind.VLC -> {
                // A null libVLC leaves the current engine in place.
                val runtime = vlc ?: return active
                try {
                    VlcEngine(runtime, relay, VlcProfile.VOD, fonts = graph.vlcFonts)
                        .also { it.setTouchControls(touchControls) }
                } catch (t: Throwable) {
                    // Cancellation is rethrown so it is not mistaken for a VLC failure; any other
                    // error marks the runtime broken.
                    if (t is CancellationException) throw t
                    graph.vlcRuntime.markBroken()
                    Log.w("VodEngine", "VLC construction failed (${t.javaClass.simpleName})")
                    return active
                }
            }
        }
        // Publishing first keeps active from ever pointing at a released engine.
        val old = activeState.value
        activeState.value = next
        old.release()
        return next
    }

    /**
     * Suspends until the active engine is ready to play. The engines' media state is not Compose
     * state, so it is polled every 200 ms; cancellation is the only other exit.
     */
    suspend fun awaitReady() {
        while (active.mediaState != MediaState.READY) delay(200)
    }

    fun releaseAll() {
        // Only the active engine needs releasing, because each replaced engine was released during
        // its swap.
        active.release()
    }
}
