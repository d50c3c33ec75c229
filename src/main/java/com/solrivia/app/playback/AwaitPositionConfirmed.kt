package com.solrivia.app.playback

import com.solrivia.app.playback.engine.VodEngineHost
import com.solrivia.app.playback.engine.hasMedia
import kotlinx.coroutines.delay

/**
 * Suspends until [VodEngineHost.active] has a confirmed position, polling every 200 ms. Returns
 * immediately when no media is loaded.
 */
internal suspend fun awaitPositionConfirmed(host: VodEngineHost) {
    // hasMedia is rechecked on every pass, so unloading the media mid-wait also ends the loop.
    while (host.active.hasMedia && !host.active.positionConfirmed) delay(200)
}
