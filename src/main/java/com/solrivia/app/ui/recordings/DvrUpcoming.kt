package com.solrivia.app.ui.recordings

import com.solrivia.app.data.recordings.DvrSchedule

/** A row for an upcoming scheduled recording. */
internal data class DvrUpcoming(val schedule: DvrSchedule) : DvrRow
