package com.solrivia.app.ui.sports

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram

/** Guide EPG for one stream id. */
internal suspend fun epgFor(src: LiveSource, sid: Int): List<EpgProgram>? =
    src.guideEpg(sid, 16)
