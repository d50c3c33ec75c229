package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource

/** Resolves the [LiveSource] for the active account. */
internal class LiveSourceLoader(private val model: LivePlayerViewModel) {
    /**
     * Reads accountKey at call time, so the current account's source is resolved.
     */
    suspend fun load(): LiveSource = model.graph.liveSourceFor(model.accountKey)
}
