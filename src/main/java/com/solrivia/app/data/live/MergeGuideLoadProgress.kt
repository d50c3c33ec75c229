package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.GuideLoadProgress

/** The first non-null of [finished] and [inFlight]. */
internal fun mergeGuideLoadProgress(
    finished: GuideLoadProgress?,
    inFlight: GuideLoadProgress?,
): GuideLoadProgress? = finished ?: inFlight
