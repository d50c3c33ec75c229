/*
 * Fetches a short EPG for one channel through the live source, keyed by the channel's stream id.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

internal class CurrentEpgLoader(
    private val source: LiveSource,
    private val channel: XtLiveStream,
) {
    suspend fun load(): List<EpgProgram> = source.shortEpg(channel.streamId, 3)
}
