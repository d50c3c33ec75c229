package com.solrivia.app.data.live

import com.solrivia.app.data.xtream.EpgProgram

object GuideMerge {
    /** Extra data usable at nowMs: not run dry, with matches, and the reader current for its versions; else null. */
    fun extraAt(state: ExtraEpgOverlay.ExtraState?, nowMs: Long): ExtraEpgOverlay.ExtraData? {
        val data = state?.data?.takeIf { !it.runDry(nowMs) && it.matches.isNotEmpty() }
        return data?.takeIf { state?.reader?.current(it.versions) == true }
    }

    /** Guide-row merge; switches on tag presence. */
    suspend fun row(
        streamId: Int,
        hasBase: Boolean,
        state: ExtraEpgOverlay.ExtraState?,
        nowMs: Long,
        afterSec: Long,
        limit: Int,
        baseRow: suspend () -> List<EpgProgram>?,
        baseHasFuture: suspend () -> Boolean,
    ): List<EpgProgram>? {
        val extra = extraAt(state, nowMs)
        if (extra == null) {
            // No usable extra data: same as having no extras.
            return if (hasBase) baseRow() else null
        }
        // extraAt returns data only after state.reader.current(...) was true, so both are non-null
        // here.
        val reader = state!!.reader!!
        val ed = extra.matches[streamId]
        return if (!hasBase) {
            // Without a base, an unmatched channel or a null reader row yields an empty row, never
            // null.
            if (ed != null) reader.row(ed, afterSec, limit) ?: emptyList() else emptyList()
        } else when {
            ed == null -> baseRow()            // base-only for this channel
            // Tagged channels use extra data even when the base has programs.
            streamId in state.tagged -> reader.row(ed, afterSec, limit)
            // baseHasFuture runs only for matched, untagged channels.
            baseHasFuture() -> baseRow()       // untagged: base wins while it has future programs
            else -> reader.row(ed, afterSec, limit)
        }
    }

    /** Batch now-titles merge: matched channels that are tagged, or whose base has no future
     * programs, take titles from the extra reader; the rest come from baseTitles. */
    suspend fun titles(
        streamIds: List<Int>,
        hasBase: Boolean,
        state: ExtraEpgOverlay.ExtraState?,
        nowMs: Long,
        baseTitles: suspend (List<Int>) -> Map<Int, String>,
        baseWithFuture: suspend (Collection<Int>) -> Set<Int>,
    ): Map<Int, String> {
        val extra = extraAt(state, nowMs)
        if (extra == null) {
            return if (hasBase) baseTitles(streamIds) else emptyMap()
        }
        val reader = state!!.reader!!
        if (!hasBase) {
            // Unmatched ids are dropped here, so they get no title.
            val edByStream = streamIds
                .mapNotNull { sid -> extra.matches[sid]?.let { sid to it } }
                .toMap()
            return reader.titles(edByStream, nowMs)
        }
        val tagged = state.tagged
        // Channels needing extra titles: tagged ones, and untagged ones the base doesn't cover.
        val taggedIds = streamIds.filter { it in extra.matches }
        // Only matched, untagged channels need the base-coverage check; the call is skipped when
        // there are none.
        val preFilter = taggedIds.filter { it !in tagged }
        val preCovered = if (preFilter.isEmpty()) emptySet() else baseWithFuture(preFilter)
        // E.g. matched [1,2,3], tagged {1}, base covers {2}: needExtra is {1,3}.
        val needExtra = taggedIds.filter { it in tagged || it !in preCovered }.toHashSet()

        val merged = HashMap<Int, String>()
        // Each id is asked of exactly one source, base or extra.
        val rest = streamIds.filter { it !in needExtra }
        if (rest.isNotEmpty()) merged.putAll(baseTitles(rest))
        if (needExtra.isNotEmpty()) {
            // getValue cannot throw here: every id in needExtra came from extra.matches.
            val ed = needExtra.associateWith { extra.matches.getValue(it) }
            merged.putAll(reader.titles(ed, nowMs))
        }
        return merged
    }
}
