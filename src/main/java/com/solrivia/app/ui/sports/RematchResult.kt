package com.solrivia.app.ui.sports

import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.EpgProgram

/**
 * Loads the rematch list for [providerIndex] and keeps that index attached to the result, even
 * on failure: a failed load yields the index paired with a null list.
 */
suspend fun fetchRematchResult(
    src: LiveSource,
    providerIndex: Int,
): Pair<Int, List<EpgProgram>?> =
    providerIndex to outcomeOf { fetchGuideEpg(src, providerIndex) }.getOrNull()
