/*
 * Orders EPG programs by ascending startMs, compared with compareValues.
 */
package com.solrivia.app.data.xtream

private class EpgStartComparator : Comparator<EpgProgram> {
    override fun compare(o1: EpgProgram, o2: EpgProgram): Int = compareValues(o1.startMs, o2.startMs)
}
