/*
 * Schedules recording of one program on one channel through the live source.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.live.RecordOutcome
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

internal class RecordScheduler(
    private val source: LiveSource,
    private val channel: XtLiveStream,
    private val program: EpgProgram,
) {
    /**
     * The outcome, or null, is passed back unchanged.
     */
    suspend fun run(): RecordOutcome? = source.scheduleRecording(channel, program)
}
