package com.solrivia.app.data.live

import com.solrivia.app.data.catalog.GuideMeta
import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.epg.ExtraEpgClient
import com.solrivia.app.data.epg.ExtraEpgConfig
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.GuideLoadProgress
import com.solrivia.app.data.xtream.XtLiveStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tokens like "4k" hold a letter and would otherwise count as anchors; "Sport 4K" anchors only on
 * "sport".
 */
private val EPG_QUALITY_TOKENS = setOf(
    "hd", "sd", "fhd", "uhd", "4k", "8k", "hevc",
    "h265", "h264", "hq", "hdtv", "sdtv", "fps", "raw",
)

/** Letter/digit runs, lowercased. */
fun tokenizeEpgName(s: String): Set<String> =
    s.lowercase().split(Regex("[^\\p{L}\\p{Nd}]+")).filter { it.isNotEmpty() }.toSet()

/** True when some token of two or more chars holds a letter and is not a quality marker. */
fun hasAnchorToken(tokens: Set<String>): Boolean =
    tokens.any { t ->
        t.length >= 2 && t.any(Char::isLetter) && t !in EPG_QUALITY_TOKENS
    }

/**
 * Guide overlay for user-added XMLTV feeds. Feeds are loaded through [ExtraEpgClient.loadFeed], matched
 * against the live channel list, and published as one [ExtraState] that browse and play both read.
 *
 * A build only replaces the matches when it produced a result; a failed or empty load keeps the last
 * published matches until the configured source set itself changes.
 */
class ExtraEpgOverlay(
    private val client: ExtraEpgClient,
    /** Extra feed sources and tag map. */
    private val config: suspend () -> ExtraEpgConfig,
    /** Provider/config generation; a change makes the memo stale. */
    private val generation: () -> Int,
    /** Refresh interval for the feeds, in ms. */
    private val refreshMs: () -> Long,
    /** Scope the background build runs in. */
    private val scope: CoroutineScope,
    /** Whether the matcher may match by XMLTV channel id against the channel's tvg-id. */
    private val matchByEpgId: Boolean = true,
    /** Live channel set the matcher needs. */
    private val channels: suspend () -> List<XtLiveStream>,
) {
    data class FeedChannel(
        val feedKey: String,
        val channelId: String,
        val copyId: Long = 0L,
    )

    /** Matched channels of one build. */
    class ExtraData(
        val matches: Map<Int, FeedChannel>, // streamId → match
        override val windowToSec: Long, // 0 = no feed window
        override val lastStopMs: Long,
        override val atSec: Long = 0L, // build second
        /** Per-feed versions this build saw. */
        val versions: Map<String, Long> = emptyMap(),
    ) : GuideMeta {
        override val isEmpty: Boolean get() = matches.isEmpty()
    }

    /** [Reader] backed by [GuideRepository]. */
    class RoomReader(
        private val guides: GuideRepository,
    ) : Reader {
        override suspend fun row(
            ch: FeedChannel,
            afterSec: Long,
            limit: Int,
        ): List<EpgProgram> = guides.feedRow(ch.feedKey, ch.copyId, ch.channelId, afterSec, limit)

        /** True when every stored feed version still equals the repository's current one. */
        override fun current(versions: Map<String, Long>): Boolean =
            versions.all { (key, stored) ->
                guides.feedVersion(key) == stored
            }

        /** One query per feed copy; channels without an airing title are left out. */
        override suspend fun titles(
            chs: Map<Int, FeedChannel>,
            nowMs: Long,
        ): Map<Int, String> {
            val out = HashMap<Int, String>()
            // One repository query per (feedKey, copyId). Example: three channels on two copies of
            // one feed give two queries.
            for ((feedCopy, group) in chs.entries.groupBy { it.value.feedKey to it.value.copyId }) {
                val airing =
                    guides.feedAiringTitles(feedCopy.first, feedCopy.second, group.map { it.value.channelId }, nowMs)
                for ((streamId, feedChannel) in group) {
                    airing[feedChannel.channelId]?.let { out[streamId] = it }
                }
            }
            return out
        }
    }

    /** Guide-row reader over the matched feeds. */
    interface Reader {
        /** Programme page for one matched channel. */
        suspend fun row(
            ch: FeedChannel,
            afterSec: Long,
            limit: Int,
        ): List<EpgProgram>

        /** streamId → title airing at [nowMs] for the given matches. */
        suspend fun titles(
            chs: Map<Int, FeedChannel>,
            nowMs: Long,
        ): Map<Int, String>

        /** Whether the given stored feed versions are still the current ones. */
        fun current(versions: Map<String, Long>): Boolean = true
    }

    /** The loaded state browse and play share. [tagged] are the stream ids with a tag. */
    class ExtraState(
        val data: ExtraData?,
        val tagged: Set<Int>,
        /** streamId → tag value. */
        val taggedTvg: Map<Int, String> = emptyMap(),
        val reader: Reader? = null,
    )

    /**
     * Read from the client on every access.
     */
    private val guides: GuideRepository get() = client.guides

    /** Last published state. */
    @Volatile private var extraState: ExtraState = ExtraState(null, emptySet())

    /** Coordinates of the last published build, used by [extraMemoStale]. */
    @Volatile private var extraFetchedAt = 0L

    @Volatile private var extraFetched = false

    @Volatile private var extraGen = -1

    /** Coordinates of the last attempt, whatever its outcome; drive the retry cooldown. */
    @Volatile private var extraAttemptAt = 0L

    @Volatile private var extraAttemptGen = -1

    @Volatile private var extraAttemptVersions: Map<String, Long> = emptyMap()

    @Volatile private var extraComplete = true

    /** Source URLs of the last published configuration. */
    @Volatile private var extraConfigId = ""
    private val extraMutex = Mutex()

    /**
     * Built once, so every published state shares one reader.
     */
    private val roomReader: RoomReader by lazy { RoomReader(guides) }

    /** The in-flight build and the generation it was started for. */
    private class ExtraRefresh(
        val gen: Int,
    ) {
        lateinit var deferred: Deferred<Unit>
    }

    @Volatile private var extraRefresh: ExtraRefresh? = null

    /** Progress of the current build ([extraRefresh]); other builds' progress is ignored ([showProgress]). */
    private val progressLock = Any()
    private val loadProgress = MutableStateFlow<GuideLoadProgress?>(null)
    val progress: StateFlow<GuideLoadProgress?> = loadProgress

    /** Stream ids whose overlay changed. Replays the latest value and drops older ones. */
    private val extraUpdates =
        MutableSharedFlow<Set<Int>>(
            replay = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

    /**
     * With replay 1 and DROP_OLDEST, tryEmit always succeeds. A slow collector may miss earlier
     * sets and see only the newest.
     */
    val updates: Flow<Set<Int>> = extraUpdates

    /** Has any feed under [versions] changed version since they were stored? False for an empty map. */
    private fun moved(versions: Map<String, Long>): Boolean = versions.isNotEmpty() && versions.any { (key, stored) -> guides.feedVersion(key) != stored }

    private fun feedsMoved(data: ExtraData): Boolean = moved(data.versions)

    /** Whether a new build should be started now. */
    private fun extraMemoStale(): Boolean {
        if (!extraFetched) return true
        val now = System.currentTimeMillis()
        val data = extraState.data
        val gen = generation()
        // A retry is due unless this generation's last attempt is recent and its feeds did not move.
        val retryDue =
            !(extraAttemptGen == gen && !moved(extraAttemptVersions) && (now - extraAttemptAt) in 0..EXTRA_EPG_RETRY_MS)
        if (data != null && !data.runDry(now)) {
            // A negative age counts as stale. An incomplete build, a generation change or a moved
            // feed version forces a rebuild even inside the refresh interval.
            if (extraComplete && extraGen == gen && !feedsMoved(data) &&
                (now - extraFetchedAt) in 0 until refreshMs()
            ) {
                return false
            }
        }
        // Stale or missing data still waits out the retry cooldown. A build whose load failed is
        // therefore not restarted on every call.
        return retryDue
    }

    private fun setRefresh(next: ExtraRefresh?) {
        // Shared with showProgress so a replaced build's late progress cannot land after this
        // reset.
        synchronized(progressLock) {
            extraRefresh = next
            loadProgress.value = null
        }
    }

    private fun showProgress(
        self: ExtraRefresh,
        p: GuideLoadProgress?,
    ) {
        // Only the current build may write progress.
        synchronized(progressLock) { if (extraRefresh === self) loadProgress.value = p }
    }

    /**
     * Returns the current overlay state and starts a background build when the memo is stale.
     * Returns null when no extra sources are configured; removing the sources clears the published state.
     */
    suspend fun state(): ExtraState? {
        var hasSources = config().hasSources
        if (!hasSources) {
            // Nothing to clear and no build running: skip the lock.
            val idle =
                extraState.data == null &&
                    extraState.tagged.isEmpty() &&
                    (extraRefresh?.deferred?.isActive != true)
            if (!idle) {
                extraMutex.withLock {
                    // Sources may have been added since the unlocked check, so it is repeated
                    // under the lock.
                    hasSources = config().hasSources
                    if (!hasSources) {
                        extraRefresh?.deferred?.takeIf { it.isActive }?.cancel()
                        // Clearing the current build makes a cancelled build that still reaches
                        // publishing drop its result. It also resets progress.
                        setRefresh(null)
                        val vanished = extraState.data?.matches?.keys ?: emptySet()
                        extraState = ExtraState(null, emptySet())
                        // An empty id makes the next build of any source set count as a
                        // configuration change.
                        extraConfigId = ""
                        if (vanished.isNotEmpty()) extraUpdates.tryEmit(vanished)
                    }
                }
            }
        }
        if (!hasSources) return null
        if (!extraMemoStale()) return extraState
        extraMutex.withLock {
            // Another caller may have started a build while this one waited for the lock.
            if (!extraMemoStale()) return@withLock
            val launchGen = generation()
            val launchConfig = config()
            val refresh = extraRefresh
            // Reuse a running build of the same generation; otherwise replace it.
            if ((
                    refresh == null ||
                        !refresh.deferred.isActive ||
                        refresh.gen != launchGen
                ) &&
                launchConfig.hasSources
            ) {
                // A build of an older generation is cancelled. Its result would fail the identity
                // check anyway.
                if (refresh != null && refresh.deferred.isActive && refresh.gen != launchGen) refresh.deferred.cancel()
                ExtraRefresh(launchGen)
                    .also {
                        // LAZY start lets setRefresh publish this build as current before its body
                        // runs. Otherwise early progress and the final publish check could see an
                        // older build and drop this one's output.
                        it.deferred = scope.async(start = CoroutineStart.LAZY) { refreshExtra(launchConfig, it) }
                        setRefresh(it)
                        it.deferred.start()
                    }
            }
        }
        return extraState
    }

    /** Loads the feeds, matches them against the live channels and publishes the result if [self] is still current. */
    private suspend fun refreshExtra(
        config: ExtraEpgConfig,
        self: ExtraRefresh,
    ) {
        val gen = self.gen
        val nowSec = System.currentTimeMillis() / 1000
        // Order-sensitive: sources a then b give "a|b", and reordering them counts as a different
        // configuration.
        val configId = config.sources.joinToString("|") { it.url }
        // A channel-list failure is not treated as "no channels matched".
        val chans =
            try {
                channels()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        // An empty channel list is handled like a failed one: no match is attempted and tags are
        // not narrowed.
        val channelsTrusted = !chans.isNullOrEmpty()

        // A failed load counts as an incomplete load with no feeds.
        val loaded =
            try {
                client.loadFeed(config.sources, refreshMs()) { progress -> showProgress(self, progress) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // complete is false, so even later data from this attempt is not treated as fresh.
                ExtraEpgClient.LoadResult(emptyList(), false)
            } finally {
                // Runs on cancellation too. It is ignored if this build was replaced.
                showProgress(self, null)
            }
        val complete = loaded.complete
        val feeds = loaded.feeds.filterNotNull()
        val versions = feeds.associate { it.feedKey to it.version }

        // No match without feeds and a usable channel list; a match failure yields no result.
        val result: ExtraEpgMatch.Result? =
            if (feeds.isNotEmpty() && channelsTrusted) {
                try {
                    // channelsTrusted guarantees chans is non-null here.
                    ExtraEpgMatch.match(guides, feeds, chans!!, config.tags, matchByEpgId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }

        val data: ExtraData? =
            result?.let { current ->
                ExtraData(
                    matches = current.matches,
                    windowToSec = feeds.filter { it.windowToSec > 0 }.minOfOrNull { it.windowToSec } ?: 0,
                    lastStopMs = current.lastStopMs,
                    atSec = nowSec,
                    versions = versions,
                )
            }

        // Without a match result the tags are derived from the configured tag map.
        val tagged = result?.tagged ?: taggedOf(chans ?: emptyList(), config)
        val taggedTvg = result?.taggedTvg ?: taggedTvgOf(chans ?: emptyList(), config)

        val now = System.currentTimeMillis()
        extraMutex.withLock {
            // A newer build replaced this one: drop the result.
            if (extraRefresh !== self) return@withLock

            // Previously matched ids are always emitted, so channels that lost or changed their
            // match refresh.
            val updated = extraState.data?.matches?.keys ?: emptySet()

            if (data != null) {
                extraState = ExtraState(data, tagged, taggedTvg, roomReader)
                extraFetchedAt = now
                extraComplete = complete
                extraGen = gen
                extraConfigId = configId
                extraUpdates.tryEmit(updated + data.matches.keys)
            } else if (configId != extraConfigId) {
                extraState = ExtraState(null, emptySet())
                extraConfigId = configId
                extraUpdates.tryEmit(updated)
            } else if (channelsTrusted) {
                // Keep only the tags whose value is unchanged since the last published state.
                extraState =
                    ExtraState(
                        extraState.data,
                        tagged.filter { extraState.taggedTvg[it] == taggedTvg[it] }.toSet(),
                        extraState.taggedTvg,
                        extraState.reader,
                    )
                extraUpdates.tryEmit(updated)
            } else {
                // The channel list failed or was empty: published state is untouched, but the old
                // match ids are still announced.
                extraUpdates.tryEmit(updated)
            }
            // Attempt coordinates are recorded for every outcome, so a failed or empty build also
            // starts the cooldown.
            extraFetched = true
            extraAttemptAt = now
            extraAttemptGen = gen
            // A failed load gives an empty map here, and moved() is false for it. Only the
            // cooldown can then end the wait.
            extraAttemptVersions = versions
        }
    }

    /** Stream ids with a non-blank entry in the tag map. */
    private fun taggedOf(
        chans: List<XtLiveStream>,
        config: ExtraEpgConfig,
    ): Set<Int> =
        chans
            .filter { it.streamId != 0 && config.tags[it.streamId.toString()]?.trim()?.isNotEmpty() == true }
            .map { it.streamId }
            .toSet()

    private fun taggedTvgOf(
        chans: List<XtLiveStream>,
        config: ExtraEpgConfig,
    ): Map<Int, String> =
        HashMap<Int, String>().apply {
            for (channel in chans) {
                if (channel.streamId != 0) {
                    config.tags[channel.streamId.toString()]?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { put(channel.streamId, it) }
                }
            }
        }

    private companion object {
        /** Minimum gap between two attempts of the same generation while the feeds have not moved. */
        const val EXTRA_EPG_RETRY_MS = 60_000L
    }
}
