package com.solrivia.app.ui.sports

import kotlin.comparisons.compareValues

/** Orders stream ids by the `atMs` of their EPG cache entry; ids without an entry sort first. */
private fun epgAtMsComparator(model: SportsViewModel): Comparator<Int> =
    Comparator { a, b -> compareValues(model.epgCache[a]?.atMs ?: 0L, model.epgCache[b]?.atMs ?: 0L) }
