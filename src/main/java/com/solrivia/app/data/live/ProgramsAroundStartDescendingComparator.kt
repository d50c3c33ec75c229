/*
 * Orders EPG programmes by start time, latest first, by swapping the compareValues arguments.
 */
package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.EpgProgram

import kotlin.comparisons.compareValues

internal class ProgramsAroundStartDescendingComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int =
        compareValues(b.startMs, a.startMs)
}
