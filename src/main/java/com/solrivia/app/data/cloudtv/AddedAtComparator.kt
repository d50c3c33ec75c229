package com.solrivia.app.data.cloudtv

import com.solrivia.app.data.favorites.FavoriteChannel

// Orders channel ids by when they were added locally; unknown ids sort last.
class AddedAtComparator(private val localById: Map<Int, FavoriteChannel>) : Comparator<Int> {
    /**
     * Unknown ids tie at Long.MAX_VALUE, so a stable sort keeps their input order.
     */
    override fun compare(a: Int, b: Int): Int =
        compareValues(
            localById[a]?.addedAt ?: Long.MAX_VALUE,
            localById[b]?.addedAt ?: Long.MAX_VALUE,
        )
}
