/*
 * Loads programs around one channel, passing the catch-up look-back that the same source reports
 * for that channel.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

internal class CatchupProgramsLoader(
    private val source: LiveSource,
    private val channel: XtLiveStream,
) {
    suspend fun load(): List<EpgProgram> =
        source.programsAround(channel, source.catchupBackMs(channel), 1000)
}
