/*
 * Returns the set that withProgramsAfter gives for the requested ids at nowMs.
 */
package com.solrivia.app.data.live

import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.StoredGuide

/**
 * A null repository or guide short-circuits to an empty set.
 */
internal suspend fun loadNowPlayingPrograms(
    local: GuideRepository?,
    guide: StoredGuide?,
    nowMs: Long,
    requested: Collection<Int>,
): Set<Int> =
    if (local == null || guide == null) emptySet()
    else local.withProgramsAfter(guide, requested, nowMs)
