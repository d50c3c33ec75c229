package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.EpgProgram

/** Bounded cache holding at most 6 entries. LinkedHashMap access-order mode
 *  makes [get]/[put] bump MRU; eviction drops LRU on overflow. */
private class ArchiveHeldMap : LinkedHashMap<Int, List<EpgProgram>>(8, 0.75f, true) {
    /**
     * Checked after every insert, so a seventh entry evicts the least recently accessed.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, List<EpgProgram>>) = size > 6
}
