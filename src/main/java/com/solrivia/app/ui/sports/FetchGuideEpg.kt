package com.solrivia.app.ui.sports

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram

/** Fetches the guide EPG of channel [sid], asking for 16 listings. */
internal suspend fun fetchGuideEpg(source: LiveSource, sid: Int): List<EpgProgram>? =
    source.guideEpg(sid, 16)
