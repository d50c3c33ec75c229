package com.solrivia.app.ui.sports

import com.solrivia.app.data.sports.SportsChannelMatcher
import com.solrivia.app.data.sports.SportsDay
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory

/**
 * Match one snapshot of EPG → cards.
 */
internal fun matchPass(
    day: SportsDay,
    prepared: SportsChannelMatcher.Prepared,
    allCats: List<XtCategory>,
    snap: Map<Int, List<EpgProgram>?>,
): SportsChannelMatcher.Result =
    SportsChannelMatcher.match(day.games, day.leagues, prepared, allCats, day.aliases) { snap[it.toInt()] }
