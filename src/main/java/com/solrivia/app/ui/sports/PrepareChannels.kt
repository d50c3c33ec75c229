package com.solrivia.app.ui.sports

import android.util.Log

import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.sports.SportsChannelMatcher
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream


/**
 * Channel discovery: one `channels(null)` read filtered by the sports vocabulary, then one
 * read per league category. Rows are deduplicated by stream id and category id.
 * Returns null when the first read fails; a failed category read clears [complete].
 */
internal suspend fun prepareChannels(
    t: Long,
    vocab: SportsChannelMatcher.Vocabulary,
    leagueCats: List<XtCategory>,
    complete: (Boolean) -> Unit,
    src: LiveSource,
): SportsChannelMatcher.Prepared? {
    // Insertion order is first-seen order, and putIfAbsent keeps the first row per key, so a
    // vocabulary match from the unfiltered read wins over a league-category copy with the same
    // stream and category.
    val seen = LinkedHashMap<Pair<Int, String>, XtLiveStream>()
    fun keep(rows: List<XtLiveStream>) {
        // One stream under two category ids stays as two rows.
        rows.forEach { if (SportsChannelMatcher.keep(it, vocab)) seen.putIfAbsent(it.streamId to it.categoryId, it) }
    }

    // A failed unfiltered read returns null before any category read, leaving [complete] as it is.
    val all = outcomeOf { allChannels(src) }.getOrNull() ?: return null
    Log.i("Sports", "channels(null): ${all.size} rows in ${System.currentTimeMillis() - t} ms")
    // Only rows the sports vocabulary accepts are kept from the unfiltered read.
    keep(all)

    // Rows from a league category are kept as they are, re-tagged with that category.
    leagueCats.forEach { c ->
        outcomeOf { channelsIn(src, c) }.getOrNull()
            ?.forEach { seen.putIfAbsent(it.streamId to c.id, it.copy(categoryId = c.id)) }
            ?: run { complete(false) }
    }

    val result = SportsChannelMatcher.prepare(seen.values.toList())
    Log.i(
        "Sports",
        "kept ${result.size} channel rows after ${leagueCats.size} league categories, total ${System.currentTimeMillis() - t} ms",
    )
    return result
}
