/*
 * Passes the requested ids and nowMs to airingTitles and returns its id-to-title map.
 */
package com.solrivia.app.data.live

import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.StoredGuide

/**
 * A null repository or guide short-circuits to an empty map.
 */
internal suspend fun loadNowPlayingTitles(
    local: GuideRepository?,
    guide: StoredGuide?,
    nowMs: Long,
    requested: List<Int>,
): Map<Int, String> =
    if (local == null || guide == null) emptyMap()
    else local.airingTitles(guide, requested, nowMs)
