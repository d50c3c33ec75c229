/*
 * Singleton comparator ordering EPG programs by ascending startMs; equal start times compare as
 * zero.
 */
package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.EpgProgram

private object CatchupDayProgramsByStartLambda : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int = a.startMs.compareTo(b.startMs)
}
