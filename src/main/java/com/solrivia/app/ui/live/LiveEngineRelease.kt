/*
 * DisposableEffect result that calls releaseAll on the live engine host when the effect is
 * disposed.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.DisposableEffectResult
import com.solrivia.app.playback.engine.LiveEngineHost

internal class LiveEngineRelease(
    private val engines: LiveEngineHost,
) : DisposableEffectResult {
    override fun dispose() {
        engines.releaseAll()
    }
}
