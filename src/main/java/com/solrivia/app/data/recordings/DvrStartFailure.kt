package com.solrivia.app.data.recordings

/**
 * The outcome of a start attempt that could not be made to stick: the schedule state at that
 * point and the booking that gave up.
 */
data class DvrStartFailure(
    val state: DvrScheduleState,
    /** The booking that gave up, or null when there is none. */
    val gaveUp: DvrSchedule?,
)
