/*
 * Loads the list of scheduled recordings from the live source in one suspending call.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.live.ScheduledRecording

internal class ScheduledRecordingsLoader(
    private val source: LiveSource,
) {
    suspend fun load(): List<ScheduledRecording> = source.scheduledRecordings()
}
