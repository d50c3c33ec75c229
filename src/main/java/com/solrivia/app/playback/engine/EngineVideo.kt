package com.solrivia.app.playback.engine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.solrivia.app.playback.PictureMode

/**
 * Engine-agnostic video surface: hosts the view the [PlayerEngine] creates in
 * an [AndroidView] keyed to the engine, attaches it on creation and detaches it
 * on release.
 */
@Composable
fun EngineVideo(engine: PlayerEngine, modifier: Modifier, mode: PictureMode = PictureMode.FIT) {
    // A new engine drops the old view, which detaches it from the old engine, and builds a fresh
    // one.
    key(engine) {
        // The mode is set before the view is created so the first frame uses it. update reapplies
        // it when the mode changes.
        AndroidView(
            factory = { ctx ->
                engine.setPictureMode(mode)
                engine.createVideoView(ctx).also { engine.attachVideo(it) }
            },
            modifier = modifier,
            update = { engine.setPictureMode(mode) },
            onRelease = { engine.detachVideo(it) },
        )
    }
}
