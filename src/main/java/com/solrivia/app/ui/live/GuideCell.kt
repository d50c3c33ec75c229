package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.EpgProgram

/** A programme placed on the guide's time axis. */
class GuideCell(val program: EpgProgram, val startMs: Long, val stopMs: Long)
