package com.solrivia.app.ui.sports

import com.solrivia.app.data.sports.SportsChannelMatcher
import com.solrivia.app.data.sports.SportsDay
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtCategory
import kotlin.jvm.internal.Ref

/** Matches the day's games to channels, reading the guide listings from [snapshot]. */
private fun rematchFirst(
    day: SportsDay,
    prepared: SportsChannelMatcher.Prepared,
    cats: List<XtCategory>,
    snapshot: Ref.ObjectRef<Map<Int, List<EpgProgram>>>,
): SportsChannelMatcher.Result =
    SportsChannelMatcher.match(day.games, day.leagues, prepared, cats, day.aliases) { sid ->
        snapshot.element[sid]
    }
