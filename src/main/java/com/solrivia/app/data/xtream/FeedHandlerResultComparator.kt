package com.solrivia.app.data.xtream

/** Programmes ordered by start time, as a sorted copy. */
internal fun List<EpgProgram>.startingOrder(): List<EpgProgram> = sortedBy(EpgProgram::startMs)
