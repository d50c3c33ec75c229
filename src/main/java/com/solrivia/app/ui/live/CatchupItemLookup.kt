package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.EpgProgram

/** Content type of a catch-up row: always null, after bounds-checking the index. */
class CatchupItemLookup(private val items: List<EpgProgram>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here instead of returning null.
        items[index]
        return null
    }
}
