/*
 * Loads guide programs for one stream id from the live source.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram

internal class GuideProgramsLoader(
    private val source: LiveSource,
    private val streamId: Int,
) {
    /**
     * A null result passes through unchanged.
     */
    suspend fun load(): List<EpgProgram>? = source.guideEpg(streamId, 40)
}
