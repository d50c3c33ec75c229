package com.solrivia.app.data.live

import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.epg.ExtraEpgClient
import com.solrivia.app.data.xtream.XtLiveStream

/**
 * Matches the live channels against the extra EPG feeds.
 *
 * Tiers, in order:
 *  1. a manual `epg_tag` link — its value is used as given and skips the other tiers;
 *  2. the provider EPG id (`tvg-id`), only when `matchByEpgId` is set; once any feed row has been scanned, the id
 *     must be carried by one of the feeds;
 *  3. name tokens: a channel whose name has an anchor token matches a feed row whose name tokens include all of the
 *     channel's. Exactly one row with the same tokens wins; with none, exactly one row with more tokens wins; else
 *     no match.
 *
 * Only matches whose feed channel has programmes are returned. Feed channels are read in pages of [PAGE] rows.
 */
object ExtraEpgMatch {
    private const val PAGE = 2000

    class Result(
        val matches: Map<Int, ExtraEpgOverlay.FeedChannel>,
        val tagged: Set<Int>,
        val taggedTvg: Map<Int, String>,
        val lastStopMs: Long,
    )

    private class Candidate(val sid: Int, val tokens: Set<String>) {
        var exactCount = 0
        var exactId: String? = null
        var superCount = 0
        var superId: String? = null

        /**
         * A second exact row rules out the channel, even if exactly one superset row exists.
         */
        fun result(): String? = when {
            exactCount == 1 -> exactId
            exactCount > 1 -> null
            superCount == 1 -> superId
            else -> null
        }
    }

    /**
     * @param feeds the feeds in priority order; a feed row whose channel id an earlier feed also carries is skipped.
     * @param tags manual channel links (`epg_tag`): stream id -> the feed channel id to use.
     */
    suspend fun match(
        guides: GuideRepository,
        feeds: List<ExtraEpgClient.StoredFeed>,
        chans: List<XtLiveStream>,
        tags: Map<String, String>,
        matchByEpgId: Boolean,
    ): Result {
        val matches = LinkedHashMap<Int, String>()
        val tagged = HashSet<Int>()
        val taggedTvg = HashMap<Int, String>()
        val epgIds = HashMap<Int, String>()
        val candidates = HashMap<Int, Candidate>()

        for (ch in chans) {
            val sid = ch.streamId
            if (sid == 0) continue
            // Tags are keyed by the stream id as a string, and a blank tag counts as no tag.
            val tag = tags[sid.toString()]?.trim().orEmpty()
            if (tag.isNotEmpty()) {
                matches[sid] = tag
                tagged += sid
                taggedTvg[sid] = tag
                continue
            }
            val epgId = ch.epgChannelId.trim()
            if (matchByEpgId && epgId.isNotEmpty()) epgIds[sid] = epgId
            val tokens = tokenizeEpgName(ch.name)
            if (!(tokens.isNotEmpty() && hasAnchorToken(tokens))) continue
            if (sid !in candidates) candidates[sid] = Candidate(sid, tokens)
        }

        // Each candidate is indexed under its rarest token.
        val tokenCount = HashMap<String, Int>()
        for (c in candidates.values) for (t in c.tokens) tokenCount[t] = (tokenCount[t] ?: 0) + 1
        val byAnchor = HashMap<String, MutableList<Candidate>>()
        for (c in candidates.values) {
            val anchor = c.tokens.minBy { tokenCount.getValue(it) }
            byAnchor.getOrPut(anchor) { ArrayList(1) }.add(c)
        }

        var anyEpgIdControls = false
        for ((index, feed) in feeds.withIndex()) {
            var after = -1
            while (true) {
                val ents = guides.feedChannels(feed.copyId, after, PAGE)
                if (ents.isEmpty()) break
                // Keyset paging: the next page starts after the last ord seen, so rows are assumed
                // to come back ordered by ord.
                after = ents.last().ord

                // A row whose channel id an earlier feed carries is out of this feed's reach.
                var taken = emptySet<String>()
                if (index > 0) {
                    val ids = ents.map { it.channelId }
                    taken = HashSet<String>()
                    // Only this page's ids are looked up, which keeps each feedHas query within
                    // PAGE ids.
                    for (prev in 0 until index) taken += guides.feedHas(feeds[prev].copyId, ids)
                }
                for (ch in ents) {
                    if (ch.channelId in taken) continue
                    // Once any feed row is reachable, tvg-id matches must be confirmed by a feed.
                    anyEpgIdControls = true
                    if (byAnchor.isEmpty()) continue
                    val entTokens = tokenizeEpgName(ch.displayName)
                    for (anchor in entTokens) {
                        val cands = byAnchor[anchor] ?: continue
                        for (c in cands) {
                            if (!entTokens.containsAll(c.tokens)) continue
                            if (entTokens.size == c.tokens.size) {
                                c.exactCount += 1
                                // Only the first id is kept, because any later one makes the count
                                // ambiguous and result() returns null.
                                if (c.exactCount == 1) c.exactId = ch.channelId
                            } else {
                                c.superCount += 1
                                if (c.superCount == 1) c.superId = ch.channelId
                            }
                        }
                    }
                }
            }
        }

        // Tier 2: which tvg-ids some feed carries.
        val epgIdMatched = HashSet<String>()
        if (epgIds.isNotEmpty()) {
            val remaining = HashSet(epgIds.values)
            for (f in feeds) {
                if (remaining.isEmpty()) break
                val hit = guides.feedHas(f.copyId, remaining)
                epgIdMatched += hit
                remaining.removeAll(hit)
            }
        }

        // Resolve new matches in tier order: a manual tag (already stored), then tier 2, then tier 3's rules.
        for (ch in chans) {
            val sid = ch.streamId
            // A repeated stream id keeps its first resolution.
            if (sid == 0 || sid in tagged || sid in matches) continue
            val tvgId = epgIds[sid]
            if (tvgId != null && (!anyEpgIdControls || tvgId in epgIdMatched)) {
                matches[sid] = tvgId
                continue
            }
            val hit = candidates[sid]?.result()
            if (hit != null) matches[sid] = hit
        }

        // Which feed carries each match, and which matched channels have programmes.
        val feedByValue = HashMap<String, ExtraEpgClient.StoredFeed>()
        // Each value is assigned to the first feed in priority order that carries it, and later
        // feeds never override it.
        val claimed = HashSet(matches.values)
        for (f in feeds) {
            if (claimed.isEmpty()) break
            val hit = guides.feedHas(f.copyId, claimed)
            for (ch in hit) feedByValue[ch] = f
            claimed.removeAll(hit)
        }
        val withPrograms = HashSet<String>()
        var lastStopSec = 0L
        val byFeed = LinkedHashMap<ExtraEpgClient.StoredFeed, MutableList<String>>()
        for ((value, f) in feedByValue) byFeed.getOrPut(f) { ArrayList() }.add(value)
        for ((f, values) in byFeed) {
            val hit = guides.feedWithPrograms(f.copyId, values)
            withPrograms += hit
            if (hit.isNotEmpty()) lastStopSec = maxOf(lastStopSec, guides.feedLastStop(f.copyId, hit))
        }

        val resolved = HashMap<Int, ExtraEpgOverlay.FeedChannel>()
        for ((sid, value) in matches) {
            if (value !in withPrograms) continue
            // Every value in withPrograms came from feedByValue, so getValue cannot fail here.
            val f = feedByValue.getValue(value)
            resolved[sid] = ExtraEpgOverlay.FeedChannel(f.feedKey, value, f.copyId)
        }
        // Feed stop times are in seconds. This is 0 when no matched channel has programmes.
        return Result(resolved, tagged, taggedTvg, lastStopSec * 1000L)
    }
}
