/*
 * Orders EPG programs earliest start first by comparing their startMs values numerically.
 */
package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.EpgProgram

private class CatchupDayProgramsByStart : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int = a.startMs.compareTo(b.startMs)
}
