package com.solrivia.app.data.epg

import com.solrivia.app.data.catalog.db.EpgFeedEntity
import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.xtream.GuideLoadProgress
import com.solrivia.app.data.xtream.GuideLog
import com.solrivia.app.data.xtream.XmltvFeedStream
import com.solrivia.app.data.xtream.XmltvParser
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Fetches and stores the external XMLTV guide feeds configured as [ExtraEpgSource]s, each into
 * its own feed in [GuideRepository]. A feed is identified by a hash of its normalised URL, and
 * all work on one feed is serialised by a per-feed [Mutex].
 */
class ExtraEpgClient(
    http: OkHttpClient,
    val guides: GuideRepository,
    // Download caps for one feed: compressed bytes on the wire and decompressed XML bytes.
    private val maxWireBytes: Long = MAX_WIRE_BYTES,
    private val maxXmlBytes: Long = MAX_XML_BYTES,
    // The URLs still referenced. Checked before a fresh copy is published and when pruning;
    // null means every feed counts as in use.
    private val referenced: (suspend () -> Collection<String>)? = null,
) {
    // Follow redirects, including across http/https.
    private val http = http.newBuilder()
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /** The result of reading [feeds]' sources. [feeds] is positional to the requested sources
     *  (null = no data for that one) and [complete] says whether every source returned a
     *  fresh feed. */
    class LoadResult(val feeds: List<StoredFeed?>, val complete: Boolean) {
        val loaded: Boolean get() = feeds.any { it != null }
    }

    /** What [loadOne] produced. [fresh] is false when [feed] is only a fallback copy kept after
     *  a failed fetch, or when there is no feed at all. */
    private class SourceLoad(val feed: StoredFeed?, val fresh: Boolean)

    suspend fun loadFeed(
        sources: List<ExtraEpgSource>,
        // How old a stored feed may be and still be reused without fetching it again.
        freshMs: Long,
        progress: ((GuideLoadProgress?) -> Unit)? = null,
    ): LoadResult = withContext(Dispatchers.IO) {
        /**
         * No sources counts as complete, so callers see nothing left to retry.
         */
        if (sources.isEmpty()) return@withContext LoadResult(emptyList(), complete = true)
        /**
         * One instant for every source, so each stored copy is judged against the same time even
         * though sources load one after another.
         */
        val now = System.currentTimeMillis()
        var complete = true
        val feeds = sources.map { source ->
            val load = loadOne(source, now, freshMs, progress)
            // A stale fallback copy still fills its slot but marks the result incomplete, like a
            // source with no data.
            if (load.feed == null || !load.fresh) complete = false
            load.feed
        }
        LoadResult(feeds, complete)
    }

    /** Every channel the stored feeds list, deduplicated by id in stable order. Sources that
     *  were never stored are loaded first; stored copies are used whatever their age. */
    suspend fun channels(sources: List<ExtraEpgSource>): List<XmltvParser.XmltvChannel> =
        withContext(Dispatchers.IO) {
            if (sources.isEmpty()) return@withContext emptyList()
            val missing = mutableListOf<ExtraEpgSource>()
            sources.forEach { source ->
                val feedKey = feedKey(source.url)
                val stored = feedKey?.let { guides.feed(it) }
                if (stored == null) missing += source
            }
            // With freshMs at Long.MAX_VALUE, a copy stored meanwhile by another load is reused as
            // long as its window still reaches past now.
            if (missing.isNotEmpty()) loadFeed(missing, Long.MAX_VALUE)
            var scan = scanChannels(sources)
            afterChannelScan?.invoke()
            // A feed may switch to another copy while it is being scanned; rescan until every
            // scanned copy is still the current one, a bounded number of times.
            for (attempt in 1 until READ_ATTEMPTS) {
                // Only the copies read by the last scan are checked; a feed stored after that scan
                // began does not trigger a rescan.
                val current = scan.copies.all { (feedKey, copyId) ->
                    guides.feed(feedKey)?.copyId == copyId
                }
                if (current) return@withContext scan.channels
                scan = scanChannels(sources)
            }
            // After READ_ATTEMPTS scans in all, the last one is returned without being checked.
            scan.channels
        }

    /** Runs in [channels] right after its first scan, before the scanned copies are checked. */
    @Volatile
    internal var afterChannelScan: (suspend () -> Unit)? = null

    private class ChannelScan(
        val channels: List<XmltvParser.XmltvChannel>,
        // The copy each feed's channels were read from, per feed key.
        val copies: List<Pair<String, Long>>,
    )

    /**
     * One roster scan over the stored copies of [sources], in pages of [PAGE] rows and capped
     * at [MAX_PICKER_CHANNELS]. A channel that an earlier feed's copy already has is skipped.
     */
    private suspend fun scanChannels(sources: List<ExtraEpgSource>): ChannelScan {
        /**
         * Insertion order keeps channels in source order, then page order within a feed.
         */
        val channels = LinkedHashMap<String, XmltvParser.XmltvChannel>()
        val copies = mutableListOf<Pair<String, Long>>()
        sources.forEach { source ->
            val feedKey = feedKey(source.url) ?: return@forEach
            val stored = guides.feed(feedKey) ?: return@forEach
            var ord = -1
            while (channels.size < MAX_PICKER_CHANNELS) {
                val batch = guides.feedChannels(stored.copyId, ord, PAGE)
                if (batch.isEmpty()) break
                val covered = HashSet<String>()
                // copies holds only earlier feeds here, because this feed's copy is added after
                // its pages. A channel an earlier feed has is skipped even if the cap kept it out
                // of the map.
                if (copies.isNotEmpty()) {
                    val ids = batch.map { it.channelId }
                    copies.forEach { (_, copyId) -> covered.addAll(guides.feedHas(copyId, ids)) }
                }
                batch.forEach { channel ->
                    if (channels.size >= MAX_PICKER_CHANNELS) return@forEach
                    if (channel.channelId !in channels && channel.channelId !in covered) {
                        channels[channel.channelId] =
                            XmltvParser.XmltvChannel(channel.channelId, channel.displayName)
                    }
                }
                // The next page is requested from the last row's ord, so ord starts at -1 for the
                // first page.
                ord = batch.last().ord
            }
            // Recorded even when the cap cut this feed short, so the copy is still checked for
            // currency.
            copies += feedKey to stored.copyId
        }
        return ChannelScan(channels.values.toList(), copies)
    }

    // One Mutex per feed key, so loads of the same feed never overlap; different feeds still
    // load in parallel.
    private val loadLocks = HashMap<String, Mutex>()

    // Per-feed live progress, kept for the client's lifetime. A caller that waits for another
    // load of the same feed is shown that load's progress.
    private val sharedProgress = HashMap<String, MutableStateFlow<GuideLoadProgress?>>()

    /** The persisted identity of a configured external URL: a hash of its normalised form. */
    fun feedKey(url: String): String? = canon(url)?.let(::sha)

    // Falls back to http:// when the URL has no scheme.
    private fun toUrl(raw: String): HttpUrl? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        return trimmed.toHttpUrlOrNull() ?: "http://$trimmed".toHttpUrlOrNull()
    }

    private fun canon(url: String): String? = toUrl(url)?.toString()

    /**
     * The same monitor also guards sharedProgress.
     */
    private fun loadLock(feedKey: String): Mutex = synchronized(loadLocks) {
        loadLocks.getOrPut(feedKey) { Mutex() }
    }

    /** One feed's guide block from a single read of its metadata row. */
    class StoredFeed(
        val feedKey: String,
        /** The stored copy this read belongs to. */
        val copyId: Long,
        val windowToSec: Long,
        val programCount: Int,
        val channelCount: Int,
        val fetchedAt: Long,
        /** The feed row's change counter. */
        val version: Long = -1L,
    ) {
        /**
         * True while the stored window still reaches past [now] and the feed was fetched less
         * than [freshMs] before [now].
         */
        fun usable(now: Long, freshMs: Long): Boolean {
            // windowToSec is in seconds and now in milliseconds; 1_700_000_000 s compares as
            // 1_700_000_000_000 ms.
            val withinWindow = windowToSec * 1000 > now
            val age = now - fetchedAt
            // A negative age, from a fetchedAt after now, counts as stale. Fetched 10 min ago with
            // freshMs of 1 h is usable.
            val withinTtl = 0 <= age && age < freshMs
            return withinWindow && withinTtl
        }

        companion object {
            fun of(e: EpgFeedEntity, version: Long = -1L) = StoredFeed(
                e.feedKey, e.copyId, e.windowToSec, e.programCount, e.channelCount, e.fetchedAt, version,
            )
        }
    }

    private suspend fun storedFeed(feedKey: String): StoredFeed? =
        // A failed read counts as "not stored"; cancellation still propagates.
        try {
            guides.feedSnapshot(feedKey)?.let { (row, version) -> row?.let { StoredFeed.of(it, version) } }
        } catch (error: Throwable) {
            // Rethrown before anything else, so a read failure cannot swallow cancellation.
            if (error is CancellationException) throw error
            null
        }

    /** The shared progress slot for a feed, created on first use and kept for the client's
     *  lifetime. */
    private fun sharedProgress(feedKey: String): MutableStateFlow<GuideLoadProgress?> =
        synchronized(loadLocks) {
            sharedProgress.getOrPut(feedKey) { MutableStateFlow(null) }
        }

    /**
     * Waits for the feed's load lock while forwarding the progress of the load that holds it.
     * If any progress was forwarded, [progress] gets a final null once the lock is taken.
     */
    private suspend fun awaitLock(
        lock: Mutex,
        shared: StateFlow<GuideLoadProgress?>,
        progress: ((GuideLoadProgress?) -> Unit)?,
    ) {
        // Taken at once, nothing is forwarded and no final null is sent.
        if (lock.tryLock()) return
        if (progress == null) { lock.lock(); return }
        val mirrored = AtomicBoolean(false)
        // Unconfined runs progress on the emitting thread without a dispatch. StateFlow replays
        // its current value, so a late waiter sees the latest progress at once.
        val observer = CoroutineScope(Dispatchers.Unconfined).launch {
            shared.collect {
                if (it != null) {
                    mirrored.set(true)
                    progress(it)
                }
            }
        }
        try {
            lock.lock()
        } finally {
            observer.cancel()
            // Clears the mirrored progress before this caller starts its own load.
            if (mirrored.get()) progress(null)
        }
    }

    /** Reads one source, reusing the stored feed while it is [StoredFeed.usable], else fetching
     *  it. A failed fetch falls back to the stored copy while its window still covers [now].
     *  Serialised per feed key. */
    private suspend fun loadOne(
        src: ExtraEpgSource,
        now: Long,
        freshMs: Long,
        progress: ((GuideLoadProgress?) -> Unit)?,
    ): SourceLoad {
        // A URL that does not parse yields no feed and an incomplete result.
        val feedKey = feedKey(src.url) ?: return SourceLoad(null, fresh = false)
        val lock = loadLock(feedKey)
        val shared = sharedProgress(feedKey)
        awaitLock(lock, shared, progress)
        try {
            // Read under the lock: the feed may have been rebuilt while we waited.
            storedFeed(feedKey)?.let { stored ->
                if (stored.usable(now, freshMs)) return SourceLoad(stored, fresh = true)
            }
            // Forward to both the caller and anyone who waits on this lock later.
            val forward: (GuideLoadProgress?) -> Unit = {
                shared.value = it
                progress?.invoke(it)
            }
            val fetched = try {
                // A parse or HTTP failure and a publish refused because the URL is no longer
                // referenced all end here as null.
                fetchOne(src, feedKey, now, forward)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Error) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (fetched != null) return SourceLoad(fetched, fresh = true)
            val stored = storedFeed(feedKey)
            // The fallback is kept only while its window still reaches past now, and is marked not
            // fresh.
            return if (stored != null && stored.windowToSec * 1000 > now) SourceLoad(stored, fresh = false)
            else SourceLoad(null, fresh = false)
        } finally {
            lock.unlock()
        }
    }

    /** Downloads one source, stages its programmes from now to [FEED_WINDOW_SEC] ahead and
     *  publishes them as the feed's new copy. */
    private suspend fun fetchOne(
        src: ExtraEpgSource,
        feedKey: String,
        nowMs: Long,
        progress: ((GuideLoadProgress?) -> Unit)?,
    ): StoredFeed {
        val url = toUrl(src.url) ?: throw IOException("malformed external EPG url")
        // now 1_000_000_000_000 ms gives fromSec 1_000_000_000 and toSec 1_000_129_600.
        val fromSec = nowMs / 1000
        val toSec = fromSec + FEED_WINDOW_SEC
        val fence = guides.feedFence()
        val builder = guides.stageFeed(feedKey, fence)
        try {
            val summary = XmltvFeedStream.request(url).let { request ->
                http.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        GuideLog.w("external guide: HTTP ${resp.code}")
                        throw IOException("external EPG source HTTP ${resp.code}")
                    }
                    val body = resp.body ?: throw IOException("external EPG source had no body")
                    XmltvFeedStream.parse(
                        "external", body.byteStream(), maxWireBytes, maxXmlBytes,
                        { xml -> builder.finish(fromSec, XmltvParser.streamFeed(xml, fromSec, toSec, builder, 100_000)) },
                        { s -> "${s.count} programmes stored for ${builder.channelCount} channels" },
                        body.contentLength(),
                        progress,
                    )
                }
            }
            // Published only while the URL is still referenced.
            val stored = builder.publishFeed(nowMs, summary) { inUse(feedKey) }
                ?: throw IOException("external EPG cleared or removed during the download")
            GuideLog.i(
                "external guide stored: ${stored.programCount} programmes, " +
                    "${stored.channelCount} channels in ${System.currentTimeMillis() - nowMs} ms",
            )
            return StoredFeed.of(stored, builder.publishedVersion)
        } finally {
            // Discard the staging on every path, even when cancelled.
            withContext(NonCancellable) { builder.discard() }
        }
    }

    /** Whether [feedKey] still belongs to a referenced URL; without [referenced] every feed is. */
    private suspend fun inUse(feedKey: String): Boolean {
        val urls = referenced?.invoke() ?: return true
        return urls.any { feedKey(it) == feedKey }
    }

    /** Drops stored feeds whose URLs are not in [urls]. */
    suspend fun retain(urls: Collection<String>) {
        // Unparseable URLs give no key, so no feed is kept for them; an empty list drops every
        // feed.
        val keep = urls.map { url -> feedKey(url) }.filterNotNull()
        guides.retainFeeds(keep.toSet())
    }

    /** Drops stored feeds whose URLs are no longer [referenced]. */
    suspend fun pruneUnused() {
        // Without a referenced supplier nothing is pruned.
        val fetch = referenced ?: return
        guides.retainFeeds {
            // The referenced URLs are read inside retainFeeds rather than beforehand.
            fetch().mapNotNull { feedKey(it) }.toSet()
        }
    }

    /**
     * toByteArray is UTF-8; the key is the first 32 hex digits, 128 bits of the digest.
     */
    private fun sha(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32)

    companion object {
        /** Programme window kept ahead of "now": 36 hours. */
        private const val FEED_WINDOW_SEC: Long = 36 * 3_600L

        /** Download ceilings: 128 MiB on the wire and 1 GiB after decompression. */
        const val MAX_WIRE_BYTES: Long = 128L * 1024 * 1024
        const val MAX_XML_BYTES: Long = 1024L * 1024 * 1024

        /** Most channels [channels] returns. */
        const val MAX_PICKER_CHANNELS: Int = 50_000

        /** Channel rows read per page. */
        private const val PAGE: Int = 2_000

        /** Most roster scans [channels] makes before returning the last one. */
        private const val READ_ATTEMPTS: Int = 3
    }
}
