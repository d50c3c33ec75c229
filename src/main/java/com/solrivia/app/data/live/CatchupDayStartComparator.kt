/*
 * Orders EPG programmes by ascending start time, exactly like BuildEpgStartComparator; equal
 * starts compare as zero.
 */
package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.EpgProgram

import kotlin.comparisons.compareValues

internal class CatchupDayStartComparator : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int =
        compareValues(a.startMs, b.startMs)
}
