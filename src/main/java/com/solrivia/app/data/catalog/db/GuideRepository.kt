/*
 * Stores program guide data in Room as numbered copies and switches readers between copies by
 * repointing a per-origin sync row or a per-feed row. A write takes a Fence, then stage or
 * stageFeed returns a Staging that buffers programs, stream maps and feed channels and flushes
 * them in chunks, each in a transaction that first checks the fence; finish followed by publish or
 * publishFeed commits the copy, and discard drops it. forget and clearAll raise generation
 * counters around their deletes, so a staging whose fence predates them fails with Refused at its
 * next flush, finish or publish. During a progressive import, the first displayed flush points the
 * sync row at the incomplete copy and registers it as a provisional guide, announced through
 * provisionalChanges and ingestUpdates. Reads take a StoredGuide or a feed copy id and split id
 * lists into bounded query chunks.
 */
package com.solrivia.app.data.catalog.db

import android.util.Log
import androidx.room.withTransaction
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XmltvParser
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owner of the on-disk EPG lifecycle: writing fetched guides into staged copies and publishing
 * them, reading programs/titles/rows, and deleting.
 *
 * Clearing is safe against a refresh that was mid-write: every write checks the account's delete
 * generation inside its own write transaction, so a write that races a clear is rejected with
 * [Refused].
 *
 * Staging: the guide is written into a copy id that nothing points at yet; its rows are tagged
 * with that id so readers never see a half-written guide. Publishing repoints the sync row to
 * the copy.
 */
class GuideRepository(
    internal val db: CatalogDatabase,
    internal val accountExists: suspend (String) -> Boolean = { true },
    /** Hard limit on how many programs one staged copy may hold. */
    private val maxRows: Int = MAX_ROWS,
    /** Most programs one channel may keep. */
    private val maxPerChannel: Int = MAX_PER_CHANNEL,
    /** How many rows are buffered before they are written. */
    private val chunk: Int = CHUNK,
    /** Cap on the description characters kept in one staged copy. */
    private val maxDescChars: Long = MAX_DESC_TOTAL_CHARS,
    /** Cap on the channels one feed copy may hold. */
    private val maxFeedChannels: Int = MAX_FEED_CHANNELS,
) {
    // The data access object behind every query below; it is public, so callers can also reach it
    // directly.
    val dao = db.guideDao()

    /** Hook run after a clear commits, before the generation is bumped again. */
    @Volatile
    internal var afterDeleteCommit: (suspend () -> Unit)? = null

    /** Hook run before each chunk of [feedAiringTitles] is queried, with the chunk's index. */
    @Volatile
    internal var beforeFeedAiringChunk: (suspend (Int) -> Unit)? = null

    /** Incremented by clearAll — a write checks it before it may commit. */
    private val globalGeneration = AtomicLong(0)
    // Per-account generation counters, created at zero on first use and never removed; forget
    // raises the account's counter, while clearAll raises globalGeneration instead.
    private val accountGenerations = ConcurrentHashMap<String, AtomicLong>()

    // Kotlin's getOrPut on a ConcurrentMap falls back to putIfAbsent, so racing first calls all
    // end up holding the same counter.
    private fun accountGeneration(key: String): AtomicLong =
        accountGenerations.getOrPut(key) { AtomicLong(0) }

    // Snapshot of both generations taken before a write starts. Example: a fence of (3, 1) stops
    // matching once a forget on that account moves its counter from 1 to 3.
    data class Fence(val global: Long, val account: Long)

    // Must be taken before staging begins. A fence taken while a clear is running holds the
    // counter's first bump, and the clear's second bump still invalidates it.
    fun fence(accountKey: String): Fence =
        Fence(globalGeneration.get(), accountGeneration(accountKey).get())

    // counters, not booleans: two clears may overlap
    private val clearingAll = AtomicInteger(0)
    // Per-account count of forget calls in progress, read by stillCurrent alongside clearingAll.
    private val clearingAccounts = ConcurrentHashMap<String, AtomicInteger>()

    private fun clearing(key: String): AtomicInteger =
        clearingAccounts.getOrPut(key) { AtomicInteger(0) }

    /** True only while the account is neither being cleared nor cleared since the fence. */
    internal fun stillCurrent(accountKey: String, fence: Fence): Boolean =
        clearingAll.get() == 0 &&
            clearing(accountKey).get() == 0 &&
            globalGeneration.get() == fence.global &&
            accountGeneration(accountKey).get() == fence.account

    // --- Startup sweep ---------------------------------------------------------------------
    // Run once before the first copy is staged: removes incomplete and unreferenced copies left
    // behind, skipping copies that are still being staged.
    @Volatile
    private var ready = false
    // Guards the one-time sweep so that only one thread runs it.
    private val readyLock = Any()
    /** Copies currently being written — they exist on disk while pointing nowhere, by design. */
    internal val staging: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    private val nextCopyId = AtomicLong(0)

    // Double-checked: the volatile ready flag is read without the lock, then read again under
    // readyLock, so the sweep runs at most once per repository. ready is set even when a sweep
    // step fails, so a failed sweep is not retried.
    private fun ensureReady() {
        if (ready) return
        synchronized(readyLock) {
            if (ready) return
            runCatching {
                // Incomplete copies are removed first, except ids that a live Staging holds in
                // staging.
                dao.incompleteCopies().filter { it !in staging }.forEach { dao.deleteIncomplete(it) }
            }.onFailure { Log.w(TAG, "guide incomplete sweep failed", it) }
            runCatching {
                // Copies that no sync or feed row references are then dropped in batches through
                // dropCopyBlocking.
                dao.unreferencedCopies().filter { it !in staging }.forEach { dropCopyBlocking(it) }
            }.onFailure { Log.w(TAG, "guide orphan sweep failed", it) }
            // Seeds the id counter from the larger of the stored maximum and the clock times 1000.
            // Example: with a stored maximum of 7,000 and a clock product of 5,000,000, the next
            // copy gets 5,000,001. A failed read counts as 0.
            val maxCopy = runCatching { dao.maxCopyId() }.getOrDefault(0L)
                .coerceAtLeast(System.currentTimeMillis() * 1000)
            nextCopyId.set(maxCopy)
            ready = true
        }
    }

    /** The sync row for this origin, only if it is complete and for [scope]. */
    suspend fun copy(accountKey: String, origin: String, scope: String): EpgSyncEntity? {
        // The first call may run the blocking sweep, so it is moved to the IO dispatcher.
        if (!ready) withContext(Dispatchers.IO) { ensureReady() }
        // A provisional row, written with complete false, is never returned here; provisional
        // covers that case.
        return dao.sync(accountKey, origin)?.takeIf { it.scope == scope && it.complete }
    }

    // --- Provisional guides ----------------------------------------------------------------
    // A partly staged copy that is shown while its import is still running.

    data class IngestUpdate(
        val accountKey: String,
        val origin: String,
        val scope: String,
        val streamIds: Set<Int>,
        val done: Boolean,
    )

    // With 64 spare slots and DROP_OLDEST, tryEmit never fails or suspends. A collector that falls
    // behind loses the oldest updates, and emitters are never slowed.
    private val ingestUpdateFlow = MutableSharedFlow<IngestUpdate>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val ingestUpdates: SharedFlow<IngestUpdate> get() = ingestUpdateFlow

    // Composite key giving at most one provisional guide per account and origin.
    private fun provisionalKey(accountKey: String, origin: String): String =
        "$accountKey|$origin"

    // The Staging that displayed a guide holds the same instance in shown, which endProvisional
    // relies on.
    private val provisionals = ConcurrentHashMap<String, StoredGuide>()
    // A counter rather than a flag: every add or removal raises it, so the StateFlow, which skips
    // equal values, emits on each change.
    private val provisionalCount = MutableStateFlow(0L)
    val provisionalChanges: StateFlow<Long> get() = provisionalCount

    // A provisional for the same origin but a different scope is treated as absent.
    fun provisional(accountKey: String, origin: String, scope: String): StoredGuide? =
        provisionals[provisionalKey(accountKey, origin)]?.takeIf { it.scope == scope }

    internal fun endProvisional(g: StoredGuide) {
        // The two-argument remove succeeds only while the map still holds this exact guide, so
        // ending an older guide cannot remove a newer one. Only a real removal bumps the counter
        // and emits a done update with an empty stream set.
        if (provisionals.remove(provisionalKey(g.accountKey, g.origin), g)) {
            provisionalCount.value = provisionalCount.value + 1
            ingestUpdateFlow.tryEmit(IngestUpdate(g.accountKey, g.origin, g.scope, emptySet(), true))
        }
    }

    /**
     * How many programs a single channel may hold: [maxRows] split across the channels, kept
     * between 1 and [maxPerChannel]. Unknown channel counts get [maxPerChannel].
     */
    private fun share(channels: Int): Int {
        // Example with maxRows 2,000,000 and maxPerChannel 288: 10,000 channels get 200 each, 100
        // channels get 288, and 5,000,000 channels get 1 because integer division yields 0.
        if (channels <= 0) return maxPerChannel
        return maxOf(1, minOf(maxPerChannel, maxRows / channels))
    }

    // --- Stage / publish -------------------------------------------------------------------

    class Refused : IllegalStateException("the guide was cleared during the refresh")
    // Window and timing written into the provisional sync row. mayWrite is asked before a flush
    // first displays the copy.
    class Progressive(
        val scope: String,
        val fromSec: Long,
        val windowToSec: Long,
        val atSec: Long,
        val mayWrite: suspend () -> Boolean = { true },
    )

    // Program count and latest stop, in seconds, read back from disk after finish.
    data class Summary(val count: Int, val lastStopSec: Long)

    /**
     * An in-progress write of one origin's guide. Not transactional as a whole, so readers are
     * fenced by copy id instead: nothing this writes is visible until it is published, and a
     * failed or superseded stage is dropped whole.
     */
    inner class Staging(
        val accountKey: String,
        val origin: String,
        internal val fence: Fence,
        val copyId: Long,
        perChannel: Int,
        private var progressive: Progressive? = null,
        internal val feedKey: String? = null,
    ) : XmltvParser.FeedSink {
        // Per-channel target. Rows up to it are charged to the budget, rows past it ride free
        // until cutBack or finish trims them.
        var perChannel: Int = perChannel
            private set
        // Counts feed channel rows that the database actually inserted, not channels offered.
        var channelCount: Int = 0
            private set
        // Set once a program is dropped because the row budget or the feed channel cap was
        // reached.
        var capped: Boolean = false
            private set
        // Stays -1 until publishFeed succeeds, then holds the feed's version including that
        // publish.
        var publishedVersion: Long = -1L
            internal set
        // Set by publish, publishFeed or discard; every writer method checks it before doing
        // anything.
        internal var closed = false
        // The provisional guide this staging put on display, ended by publish or discard.
        internal var shown: StoredGuide? = null
        // Records that cutBack deleted rows, so finish also removes descriptions left without a
        // program.
        private var trimmed = false
        // Ordinal given to feed channels in arrival order; feedChannels pages by it through
        // afterOrd.
        private var channelOrd = 0

        /** Whether [perChannel] is final; a feed copy sets it from its channel count at the first program. */
        private var shareSet = feedKey == null

        private val feedChannelRows = ArrayList<EpgFeedChannelEntity>()

        // Buffered rows, written with one guard per flush rather than per row.
        private val programs = ArrayList<EpgProgramEntity>(chunk)
        // Parallel to programs: the description kept for each buffered row, empty when it was
        // dropped.
        private val descs = ArrayList<String>(chunk)
        /** Parallel to [programs]: whether each took a slot from the budget or rode along free. */
        private val charged = ArrayList<Boolean>(chunk)
        // Programs charged against maxRows across the whole copy; trims and rejected inserts lower
        // it again.
        private var taken = 0

        // Only progressive display needs the streams each channel maps to.
        private val sidsByKey = if (progressive != null) HashMap<String, MutableList<Int>>() else null
        // Buffered stream-to-channel mappings, written with the next flush.
        private val maps = ArrayList<EpgStreamMapEntity>()
        // Rows accepted per channel key, buffered or on disk, corrected after trims and rejected
        // inserts.
        private val counts = HashMap<String, Int>()
        // Running total of description characters kept, compared against maxDescChars.
        private var descChars = 0L

        /** Channels that overran their target and must shed down to it once the import ends. */
        private val overShare = HashSet<String>()

        /** Channels with a program whose stop is still zero; [finish] resolves them. */
        private val pending = HashSet<String>()

        // Example with a cap of 100,000: at 99,000 stored and 1,000 buffered, the buffer is
        // flushed first. If 20 of those rows were duplicates the database skipped, channelCount
        // becomes 99,980 and this channel is still accepted.
        override fun channel(id: String, displayName: String) {
            check(!closed) { "staging closed" }
            check(feedKey != null) { "not a feed copy" }
            if (channelCount + feedChannelRows.size >= maxFeedChannels) {
                // Flushed without display, because channelCount is only exact once the insert
                // results are known.
                if (feedChannelRows.isNotEmpty()) flush(false)
                if (channelCount >= maxFeedChannels) return
            }
            feedChannelRows += EpgFeedChannelEntity(copyId, id, displayName, channelOrd++)
            if (feedChannelRows.size >= chunk) flush()
        }

        // Per row: settle the feed share, apply the channel cap, trim a channel that ran far past
        // its share, charge the budget, then buffer the row and its description.
        override fun program(channelKey: String, startSec: Long, stopSec: Long, title: String, description: String) {
            check(!closed) { "staging closed" }
            // A feed copy starts with maxPerChannel. Its pending channel rows are flushed so
            // channelCount is exact, then the share is computed once.
            if (!shareSet) {
                // Channels come before programs, so the share is set once from the stored count.
                flush(false)
                perChannel = share(channelCount)
                shareSet = true
            }
            // A feed copy keeps program rows for at most maxFeedChannels distinct keys. A new key
            // past that is dropped and marks capped.
            if (feedKey != null && !counts.containsKey(channelKey) && counts.size >= maxFeedChannels) {
                capped = true
                return
            }
            var seen = counts[channelKey] ?: 0
            // Past twice the share, trim what is already on disk.
            if (seen >= perChannel * 2) seen = cutBack(channelKey)
            val under = seen < perChannel
            // Only rows under the share are charged to the global budget.
            if (under) {
                // Once the budget is spent, charged rows are dropped, but a channel already past
                // its share can still take free rows.
                if (taken >= maxRows) { capped = true; return }
                taken++
            }
            counts[channelKey] = seen + 1
            if (seen + 1 > perChannel) overShare += channelKey
            // A zero stop is resolved in finish, from later rows or from beyond.
            if (stopSec == 0L) pending += channelKey
            // descriptions are kept only while the total stays under maxDescChars
            val body = if (description.isNotEmpty() && descChars + description.length <= maxDescChars) {
                descChars += description.length
                description
            } else ""
            // The last field marks whether a description row goes with this program.
            programs += EpgProgramEntity(copyId, channelKey, startSec, stopSec, title, body.isNotEmpty())
            descs += body
            charged += under
            if (programs.size >= chunk) flush()
        }

        /** Trims the channel on disk back to its share and recounts it. */
        private fun cutBack(channelKey: String): Int {
            // Flushes the buffer first so the trim and the recount include this channel's buffered
            // rows.
            flush()
            db.runInTransaction {
                if (!stillCurrent(accountKey, fence)) throw Refused()
                // Subtracted before trimming, because descCharsPast measures the rows that
                // trimChannel is about to remove.
                descChars -= dao.descCharsPast(copyId, channelKey, perChannel)
                dao.trimChannel(copyId, channelKey, perChannel)
            }
            trimmed = true
            // Read after the commit, so counts matches what the channel really keeps.
            val kept = dao.channelCount(copyId, channelKey)
            val was = counts[channelKey] ?: 0
            counts[channelKey] = kept
            // Only rows within the share were charged. Example: was 400 and kept 200 with a share
            // of 200 gives 200 minus 200, so taken is unchanged.
            taken -= minOf(was, perChannel) - minOf(kept, perChannel)
            return kept
        }

        // Stream ids per channel are collected only for progressive staging, to build the dirty
        // sets in flush.
        fun map(streamId: Int, channelKey: String) {
            check(!closed) { "staging closed" }
            maps += EpgStreamMapEntity(copyId, streamId, channelKey)
            sidsByKey?.getOrPut(channelKey) { ArrayList(1) }?.add(streamId)
            if (maps.size >= chunk) flush()
        }

        // Writes every buffer in one transaction, then corrects counters for rejected rows,
        // registers a newly displayed guide and emits dirty stream ids. show = false prevents a
        // first display.
        private fun flush(show: Boolean = true) {
            if (programs.isEmpty() && maps.isEmpty() && feedChannelRows.isEmpty()) return
            var pointed: StoredGuide? = null
            val displacedCopy = AtomicLong(0L)
            var rejected: List<Int> = emptyList()
            var added = 0
            val offered = progressive
            // mayWrite is suspending, so it runs through runBlocking because flush is not; an
            // exception counts as no.
            val display = show && shown == null && programs.isNotEmpty() && offered != null &&
                runCatching { runBlocking { offered.mayWrite() } }.getOrDefault(false)
            db.runInTransaction {
                // The fence is checked inside the same transaction as the writes, so a clear that
                // commits first makes this flush roll back whole.
                if (!stillCurrent(accountKey, fence)) throw Refused()
                if (feedChannelRows.isNotEmpty()) {
                    // insertFeedChannels reports -1 for rows it skipped; only the rest count
                    // toward channelCount.
                    added = dao.insertFeedChannels(feedChannelRows).count { it != -1L }
                }
                val displayedScope = progressive?.takeIf { display }
                if (displayedScope != null) {
                    val current = dao.syncNow(accountKey, origin)
                    // A complete guide of the same scope is already live, so progressive display
                    // is turned off for good and this copy stays hidden until publish.
                    if (current != null && current.scope == displayedScope.scope && current.complete) {
                        progressive = null
                    } else {
                        // Provisional row: count and fetchedAt 0, complete false, so copy()
                        // ignores it while readers holding the StoredGuide can use it.
                        dao.putSyncNow(
                            EpgSyncEntity(
                                accountKey, origin, displayedScope.scope, copyId, 0,
                                displayedScope.atSec, displayedScope.fromSec,
                                displayedScope.windowToSec, 0, 0, false,
                            ),
                        )
                        // The copy this row pointed at is dropped only after the commit.
                        if (current != null && current.copyId != copyId) displacedCopy.set(current.copyId)
                        val now = displayedScope.windowToSec * 1000
                        pointed = StoredGuide(
                            accountKey, origin, displayedScope.scope, copyId,
                            displayedScope.windowToSec, displayedScope.atSec, 0, now, true,
                        )
                    }
                }
                if (maps.isNotEmpty()) dao.insertMaps(maps)
                if (programs.isNotEmpty()) {
                    val ids = dao.insertPrograms(programs)
                    // -1 marks a row that was not inserted
                    rejected = ids.indices.filter { ids[it] == -1L }
                    var descRows: ArrayList<EpgDescEntity>? = null
                    for (i in ids.indices) {
                        if (ids[i] == -1L || descs[i].isEmpty()) continue
                        val row = programs[i]
                        // The description list is created only when some inserted row has a
                        // description.
                        val target = descRows ?: ArrayList<EpgDescEntity>().also { descRows = it }
                        target += EpgDescEntity(copyId, row.channelKey, row.startSec, descs[i])
                    }
                    descRows?.let { dao.insertDescs(it) }
                }
            }
            // A rejected row never reached disk: take it back out of the counts and budgets.
            rejected.forEach { i ->
                val key = programs[i].channelKey
                // Undoes the bookkeeping for skipped rows, using the programs indices before the
                // buffers are cleared below. Example: a channel at 5 with one skipped row goes
                // back to 4, and taken drops only if that row was charged.
                counts[key] = ((counts[key] ?: 1) - 1).coerceAtLeast(0)
                if (charged[i]) taken--
                descChars -= descs[i].length
            }
            pointed?.let {
                shown = it
                provisionals[provisionalKey(accountKey, origin)] = it
                provisionalCount.value = provisionalCount.value + 1
                // The old copy is dropped after the new pointer has committed, so no reader is
                // pointed at rows being deleted; failures are ignored.
                if (displacedCopy.get() != 0L) runCatching { dropCopyBlocking(displacedCopy.get()) }
            }
            val markedShown = shown
            // Once shown, every later flush with programs emits the stream ids of the channels
            // that received rows. Channels with no mapped streams add nothing.
            if (markedShown != null && programs.isNotEmpty()) {
                val dirty = HashSet<Int>()
                programs.forEach { row -> sidsByKey?.get(row.channelKey)?.let { dirty.addAll(it) } }
                if (dirty.isNotEmpty()) {
                    ingestUpdateFlow.tryEmit(
                        IngestUpdate(accountKey, origin, markedShown.scope, dirty, false),
                    )
                }
            }
            // Raised only after the commit, so a refused flush leaves channelCount as it was.
            channelCount += added
            programs.clear(); descs.clear(); charged.clear(); maps.clear(); feedChannelRows.clear()
        }

        /**
         * Resolves pending stops, ends the unresolved ones at [beyond] where known, drops programs
         * ended by [fromSec] and trims channels that overran their share.
         */
        fun finish(fromSec: Long, beyond: Map<String, Long> = emptyMap()): Summary {
            check(!closed) { "staging closed" }
            // Flushes the remaining rows without display, so finishing never starts a provisional
            // guide.
            flush(show = false)
            db.runInTransaction {
                if (!stillCurrent(accountKey, fence)) throw Refused()
                var didTrim = trimmed
                if (pending.isNotEmpty()) {
                    // Stops are resolved before unresolved ones are ended at their beyond value,
                    // and only keys that had a pending stop are ended.
                    dao.resolvePendingStops(copyId)
                    pending.forEach { key ->
                        beyond[key]?.let { dao.endUnresolved(copyId, key, it) }
                    }
                    // Rows ended by fromSec are deleted only in this pending branch.
                    if (dao.deleteEndedBy(copyId, fromSec) > 0) didTrim = true
                }
                // Channels that ever exceeded their share are trimmed here, even if cutBack never
                // ran for them.
                overShare.forEach { channelKey ->
                    if (dao.trimChannel(copyId, channelKey, perChannel - 1) > 0) didTrim = true
                }
                // Only after some deletion can descriptions have lost their program.
                if (didTrim) dao.deleteOrphanDescs(copyId)
            }
            // Read after the commit, so the summary matches what publish will record.
            return Summary(dao.programCount(copyId), dao.lastStop(copyId))
        }

        /** Points the origin's sync row at this copy and drops the copy it displaced. */
        suspend fun publish(
            scope: String,
            fetchedAt: Long,
            atSec: Long,
            fromSec: Long,
            windowToSec: Long,
            summary: Summary,
            mayWrite: suspend () -> Boolean = { true },
            replaceNewer: Boolean = true,
        ): StoredGuide? = withContext(NonCancellable) {
            // NonCancellable, so a started publish always finishes its commit and the cleanup
            // after it.
            check(!closed) { "staging closed" }
            var displaced = 0L
            val published = db.withTransaction {
                if (!stillCurrent(accountKey, fence)) throw Refused()
                // A missing account or a refused mayWrite returns null with nothing written, and
                // the staging stays open.
                if (!accountExists(accountKey) || !mayWrite()) return@withTransaction null
                val current = dao.syncNow(accountKey, origin)
                // copy ids only grow, so a higher one was staged later
                if (!replaceNewer && current != null && current.complete && current.copyId > copyId) {
                    return@withTransaction null
                }
                dao.putSyncNow(
                    EpgSyncEntity(
                        accountKey, origin, scope, copyId, fetchedAt, atSec, fromSec, windowToSec,
                        summary.lastStopSec, summary.count, true,
                    ),
                )
                if (current != null && current.copyId != copyId) displaced = current.copyId
                // lastStopSec is stored in seconds but handed out in milliseconds.
                StoredGuide(
                    accountKey, origin, scope, copyId, windowToSec, atSec,
                    summary.count, summary.lastStopSec * 1000, true,
                )
            }
            // Cleanup runs only after a successful commit, so a null result leaves the copy and
            // its provisional guide for the caller to discard.
            if (published != null) {
                closed = true
                shown?.let { endProvisional(it) }
                shown = null
                staging.remove(copyId)
                // Failures to drop the old copy are ignored; the new pointer has already
                // committed.
                if (displaced != 0L) runCatching { dropCopyBlocking(displaced) }
            }
            published
        }

        /** Points the feed at this copy and drops the copy it displaced. */
        suspend fun publishFeed(
            fetchedAt: Long,
            summary: Summary,
            mayWrite: suspend () -> Boolean = { true },
        ): EpgFeedEntity? = withContext(NonCancellable) {
            check(!closed) { "staging closed" }
            // Only stageFeed sets feedKey, so only feed copies can be published this way.
            val key = checkNotNull(feedKey) { "not a feed copy" }
            var displaced = 0L
            val published = db.withTransaction {
                if (!stillCurrent(accountKey, fence)) throw Refused()
                if (!mayWrite()) return@withTransaction null
                val current = dao.feed(key)
                if (current != null && current.copyId != copyId) displaced = current.copyId
                // channelCount comes from the staging, while count and lastStop come from the
                // summary.
                EpgFeedEntity(key, copyId, fetchedAt, windowToSec = summary.lastStopSec, programCount = summary.count,
                    channelCount = channelCount)
                    .also { dao.putFeed(it) }
            }
            if (published != null) {
                // The version is bumped before publishedVersion is read, so it includes this
                // publish.
                feedChanged(key)
                publishedVersion = feedVersion(key)
                closed = true
                staging.remove(copyId)
                if (displaced != 0L) runCatching { dropCopyBlocking(displaced) }
            }
            published
        }

        fun discard() {
            // Repeat calls, or a call after a successful publish, do nothing.
            if (closed) return
            closed = true
            try {
                shown?.let { value ->
                    runCatching {
                        // The provisional sync row is removed in its own transaction, and the
                        // guide is ended even if that delete fails.
                        db.runInTransaction { dao.deleteSyncNow(accountKey, origin, copyId) }
                    }
                    endProvisional(value)
                }
                // drop whatever it wrote
                runCatching { dropCopyBlocking(copyId) }.onFailure {
                    Log.w(TAG, "guide staging cleanup failed", it)
                }
            } finally {
                // The id always leaves staging, even if cleanup throws.
                staging.remove(copyId)
            }
        }
    }

    /**
     * Start staging a write. Rows are tagged with the new copy id, so they are invisible until
     * [Staging.publish] repoints the sync row at it.
     */
    fun stage(
        accountKey: String,
        origin: String,
        fence: Fence,
        /** Channels expected to share the budget; 0 when unknown. */
        expectedChannels: Int = 0,
        progressive: Progressive? = null,
    ): Staging {
        // The sweep runs before the id is allocated, so nextCopyId is already seeded.
        ensureReady()
        val copy = nextCopyId.incrementAndGet()
        staging.add(copy)
        // An unknown channel count of 0 gives maxPerChannel as the share.
        return Staging(accountKey, origin, fence, copy, share(expectedChannels), progressive)
    }

    // --- Reading ---------------------------------------------------------------------------

    suspend fun row(g: StoredGuide, streamId: Int, afterSec: Long, limit: Int): List<EpgProgram> =
        dao.row(g.accountKey, g.origin, g.scope, streamId, afterSec, limit)
            .map { EpgProgram(it.title, it.description ?: "", it.startSec * 1000, it.stopSec * 1000) }

    /** Titles airing at [nowMs], by stream id, queried in chunks of ids. */
    suspend fun airingTitles(g: StoredGuide, streamIds: List<Int>, nowMs: Long): Map<Int, String> {
        // Timestamps here are in milliseconds, while the stored rows are in seconds.
        if (streamIds.isEmpty()) return emptyMap()
        val nowSec = nowMs / 1000
        val result = HashMap<Int, String>()
        // Ids are deduplicated before chunking, so each stream is queried in exactly one chunk.
        for (chunk in streamIds.distinct().chunked(IDS_PER_QUERY)) {
            // the first row per stream wins
            val seen = HashSet<Int>()
            for (a in dao.airing(g.accountKey, g.origin, g.scope, chunk, nowSec)) {
                // The first row the query returns for a stream wins. A blank title leaves the
                // stream out instead of giving way to a later row.
                if (!seen.add(a.streamId)) continue
                val title = a.title.trim()
                if (title.isNotEmpty()) result[a.streamId] = title
            }
        }
        return result
    }

    /** Of these streams, those that have programs after [nowMs]. */
    suspend fun withProgramsAfter(g: StoredGuide, streamIds: Collection<Int>, nowMs: Long): Set<Int> {
        if (streamIds.isEmpty()) return emptySet()
        val result = HashSet<Int>()
        for (chunk in streamIds.distinct().chunked(IDS_PER_QUERY)) {
            // Each chunk is a separate query, so the union can mix reads taken before and after a
            // concurrent publish.
            result.addAll(dao.withProgramsAfter(g.accountKey, g.origin, g.scope, chunk, nowMs / 1000))
        }
        return result
    }

    // --- Deleting --------------------------------------------------------------------------

    /** Erases every guide of the account. */
    suspend fun forget(accountKey: String) {
        val copies = withContext(NonCancellable) {
            // While the counter is raised, stillCurrent is false for this account, even for a
            // fence taken during the clear.
            clearing(accountKey).incrementAndGet()
            try {
                // The first bump invalidates fences taken before the clear, and the second bump on
                // the line below invalidates fences taken while it ran.
                accountGeneration(accountKey).incrementAndGet()
                val ids = db.withTransaction {
                    dao.copiesOf(accountKey).also { dao.deleteSyncOf(accountKey) }
                }
                // Provisional guides of the account are ended after the syncs are gone, so
                // listeners learn that they ended.
                provisionals.values.filter { it.accountKey == accountKey }.forEach(::endProvisional)
                // Runs while clearing is still raised and before the second bump.
                afterDeleteCommit?.invoke()
                accountGeneration(accountKey).incrementAndGet()
                ids
            } finally {
                clearing(accountKey).decrementAndGet()
            }
        }
        // Row deletion happens after the counters are released and outside any transaction, in
        // batches.
        dropCopies(copies)
    }

    suspend fun clearAll() {
        val copies = withContext(NonCancellable) {
            clearingAll.incrementAndGet()
            try {
                // Raising the global counter also invalidates feed fences, since they share it
                // under FEED_OWNER.
                globalGeneration.incrementAndGet()
                val ids = db.withTransaction {
                    val all = dao.allCopies()
                    dao.deleteAllSync()
                    dao.deleteAllFeeds()
                    // Raising the all-feeds counter changes the high half of every feedVersion,
                    // even though the per-feed counts are never reset.
                    allFeedsVersion.incrementAndGet()
                    all
                }
                // Copied to a list first, since endProvisional removes entries from the map.
                provisionals.values.toList().forEach(::endProvisional)
                afterDeleteCommit?.invoke()
                globalGeneration.incrementAndGet()
                ids
            } finally {
                clearingAll.decrementAndGet()
            }
        }
        // Dropped in batches after the counters are released, like forget.
        dropCopies(copies)
    }

    /** Deletes a copy's rows in batches, so one statement never holds the writer for long. */
    internal fun dropCopyBlocking(copyId: Long) {
        // Each loop stops once a batch removes fewer than DELETE_BATCH rows. Example: 12,000 rows
        // take batches of 5,000, 5,000 and 2,000.
        while (dao.deleteProgramBatch(copyId, DELETE_BATCH) >= DELETE_BATCH) {}
        while (dao.deleteDescBatch(copyId, DELETE_BATCH) >= DELETE_BATCH) {}
        while (dao.deleteMapBatch(copyId, DELETE_BATCH) >= DELETE_BATCH) {}
        while (dao.deleteFeedChannelBatch(copyId, DELETE_BATCH) >= DELETE_BATCH) {}
    }

    private suspend fun dropCopies(copies: List<Long>) {
        // NonCancellable, so once deletion of a list of copies has started, it continues through
        // the whole list.
        withContext(NonCancellable + Dispatchers.IO) {
            copies.forEach { dropCopyBlocking(it) }
        }
    }

    suspend fun touch(
        accountKey: String,
        origin: String,
        copyId: Long,
        fetchedAt: Long,
        fence: Fence,
        mayWrite: suspend () -> Boolean = { true },
    ): Boolean = withContext(NonCancellable) {
        // Short-circuit order: mayWrite is never called for a stale fence, and the result is true
        // only if a row for that copy id was updated.
        db.withTransaction {
            stillCurrent(accountKey, fence) && accountExists(accountKey) && mayWrite() &&
                dao.touch(accountKey, origin, copyId, fetchedAt) > 0
        }
    }

    // --- XMLTV feeds -----------------------------------------------------------------------

    private val feedVersions = ConcurrentHashMap<String, AtomicLong>()
    // Raised by clearAll; forms the high 32 bits of feedVersion.
    internal val allFeedsVersion = AtomicLong(0)

    // Feed copies are fenced under FEED_OWNER, so forget on a real account never touches them.
    fun feedFence(): Fence = fence(FEED_OWNER)

    fun stageFeed(feedKey: String, fence: Fence): Staging {
        ensureReady()
        val copy = nextCopyId.incrementAndGet()
        staging.add(copy)
        // A feed staging starts at maxPerChannel and recomputes its share at its first program.
        return Staging(FEED_OWNER, ORIGIN_EXTERNAL, fence, copy, maxPerChannel, null, feedKey)
    }

    suspend fun feed(feedKey: String): EpgFeedEntity? {
        // The first call may run the blocking sweep, so it goes to the IO dispatcher.
        if (!ready) withContext(Dispatchers.IO) { ensureReady() }
        return dao.feed(feedKey)
    }

    /** The feed together with its version, read in one transaction. */
    suspend fun feedSnapshot(feedKey: String): Pair<EpgFeedEntity, Long>? {
        if (!ready) withContext(Dispatchers.IO) { ensureReady() }
        return db.withTransaction {
            // The version and the row are read in one transaction, so they belong together.
            // Example: all-feeds 2 and feed count 5 give 2 × 4,294,967,296 + 5 = 8,589,934,597.
            val version = feedVersion(feedKey)
            dao.feed(feedKey)?.let { it to version }
        }
    }

    /** The all-feeds version in the high 32 bits, plus this feed's own change count. */
    fun feedVersion(feedKey: String): Long =
        (allFeedsVersion.get() shl 32) + (feedVersions[feedKey]?.get() ?: 0L)

    // Counts changes to one feed; feedVersion adds the all-feeds counter shifted into the high
    // bits.
    internal fun feedChanged(feedKey: String) {
        feedVersions.getOrPut(feedKey) { AtomicLong(0) }.incrementAndGet()
    }

    suspend fun retainFeeds(feedKeys: Set<String>) {
        // Wraps the fixed set in a lambda for the overload below.
        retainFeeds { feedKeys }
    }

    /** Drops every feed whose key is not in [feedKeys], along with its copy. */
    suspend fun retainFeeds(feedKeys: suspend () -> Set<String>) {
        if (!ready) withContext(Dispatchers.IO) { ensureReady() }
        val gone = withContext(NonCancellable) {
            db.withTransaction {
                // The set to keep is read inside the transaction, so the choice and the deletes
                // commit together.
                val keep = feedKeys()
                dao.feeds().filter { it.feedKey !in keep }.also { dropped ->
                    dropped.forEach { dao.deleteFeed(it.feedKey, it.copyId) }
                }
            }
        }
        // Versions are bumped after the commit, and the removed copies' rows are then dropped in
        // batches.
        gone.forEach { feedChanged(it.feedKey) }
        dropCopies(gone.map { it.copyId })
    }

    suspend fun feedChannels(copyId: Long, afterOrd: Int, limit: Int): List<EpgFeedChannelEntity> =
        dao.feedChannels(copyId, afterOrd, limit)

    /** Of these keys, those the copy has as a channel or holds programs for. */
    suspend fun feedHas(copyId: Long, keys: Collection<String>): Set<String> {
        // Keys are matched against both the channel rows and the program rows of the copy, chunk
        // by chunk.
        val result = HashSet<String>()
        for (chunk in keys.distinct().chunked(IDS_PER_QUERY)) {
            result.addAll(dao.feedChannelIdsIn(copyId, chunk))
            result.addAll(dao.programKeysIn(copyId, chunk))
        }
        return result
    }

    /** Of these keys, those the copy holds programs for. */
    suspend fun feedWithPrograms(copyId: Long, keys: Collection<String>): Set<String> {
        val result = HashSet<String>()
        for (chunk in keys.distinct().chunked(IDS_PER_QUERY)) {
            result.addAll(dao.programKeysIn(copyId, chunk))
        }
        return result
    }

    suspend fun feedLastStop(copyId: Long, keys: Collection<String>): Long {
        // Returns 0 for an empty key list, as well as for keys with no stops.
        var max = 0L
        for (chunk in keys.distinct().chunked(IDS_PER_QUERY)) {
            max = maxOf(max, dao.lastStopIn(copyId, chunk) ?: 0L)
        }
        return max
    }

    suspend fun feedRow(feedKey: String, copyId: Long, channelKey: String, afterSec: Long, limit: Int): List<EpgProgram> =
        dao.feedRow(feedKey, copyId, channelKey, afterSec, limit)
            .map { EpgProgram(it.title, it.description ?: "", it.startSec * 1000, it.stopSec * 1000) }

    /** Titles airing at [nowMs] on the feed's channels, by channel key. */
    suspend fun feedAiringTitles(feedKey: String, copyId: Long, keys: Collection<String>, nowMs: Long): Map<String, String> {
        if (keys.isEmpty()) return emptyMap()
        val result = HashMap<String, String>()
        val nowSec = nowMs / 1000
        val chunks = keys.distinct().chunked(IDS_PER_QUERY)
        for ((index, chunk) in chunks.withIndex()) {
            // Hook called before each chunk's query, with the chunk's index.
            beforeFeedAiringChunk?.invoke(index)
            val seen = HashSet<String>()
            for (row in dao.feedAiring(feedKey, copyId, chunk, nowSec)) {
                // The first row the query returns per channel wins, and blank titles are left out.
                if (!seen.add(row.channelKey)) continue
                val title = row.title.trim()
                if (title.isNotEmpty()) result[row.channelKey] = title
            }
        }
        // Several queries are only consistent if the feed still points at the same copy.
        if (chunks.size > 1) {
            val feed = dao.feed(feedKey)
            if (feed == null || feed.copyId != copyId) return emptyMap()
        }
        return result
    }

    companion object {
        /**
         * Default number of rows buffered before a flush.
         */
        const val CHUNK = 2000
        /** Rows deleted per statement when a copy is dropped. */
        private const val DELETE_BATCH = 5000
        /** Account key under which feed copies are fenced and staged. */
        const val FEED_OWNER = "\u0000feed"
        /** Ids bound per query. */
        private const val IDS_PER_QUERY = 500
        /**
         * Default cap on description characters kept in one staged copy.
         */
        const val MAX_DESC_TOTAL_CHARS = 40_000_000L
        const val MAX_FEED_CHANNELS = 100_000
        /**
         * Default ceiling on a channel's share; share never returns more than this.
         */
        const val MAX_PER_CHANNEL = 288
        /**
         * Default budget of charged program rows per staged copy.
         */
        const val MAX_ROWS = 2_000_000
        /** Origin of feed copies. */
        const val ORIGIN_EXTERNAL = "EXTERNAL"
        private const val TAG = "GuideRepository"
    }
}
