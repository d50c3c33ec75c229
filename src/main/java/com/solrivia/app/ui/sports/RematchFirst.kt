package com.solrivia.app.ui.sports

import com.solrivia.app.data.sports.SportsChannelMatcher
import com.solrivia.app.data.sports.SportsDay
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory

/** Matches the day's games to channels, reading the guide listings from [snapshot]. */
internal fun rematchFirst(
    day: SportsDay,
    prepared: SportsChannelMatcher.Prepared,
    cats: List<XtCategory>,
    snapshot: Map<Int, List<EpgProgram>?>,
): SportsChannelMatcher.Result =
    SportsChannelMatcher.match(day.games, day.leagues, prepared, cats, day.aliases) { sid ->
        snapshot[sid]
    }
