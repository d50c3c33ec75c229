package com.solrivia.app.data.xtream

/** Programmes ordered by start time, as a sorted copy. */
internal fun List<EpgProgram>.inStartOrder(): List<EpgProgram> = sortedBy { it.startMs }
