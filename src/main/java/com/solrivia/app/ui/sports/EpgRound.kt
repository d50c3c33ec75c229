package com.solrivia.app.ui.sports

import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram

/** One [epgFor] call: sid paired with its listings, or null when the fetch failed. */
internal suspend fun epgRound(src: LiveSource, sid: Int): Pair<Int, List<EpgProgram>?> =
    sid to outcomeOf { epgFor(src, sid) }.getOrNull()
