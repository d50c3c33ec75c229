package com.solrivia.app.data.live

import com.solrivia.app.data.cloudtv.RegisteredDevice
import com.solrivia.app.data.cloudtv.ScreenSlots
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.GuideLoadProgress
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import okhttp3.OkHttpClient

/**
 * Where live-TV channels come from, whatever the account flavour.
 *
 * Every difference between sources is one of the capability hooks below; most of them have a
 * default, so a source only overrides what it actually supports.
 */
interface LiveSource {

    /** Readable name for the account. */
    val displayName: String

    /** Top-level channel categories. */
    suspend fun categories(): List<XtCategory>

    /** Channels in [categoryId], or the whole list for `null`. */
    suspend fun channels(categoryId: String?): List<XtLiveStream>

    /** Channels for a set of ids. Sources that can't look channels up by id leave the default
     *  (an empty list). */
    suspend fun channelsByIds(ids: Collection<Int>): List<XtLiveStream> = emptyList()

    /** The stream URL to hand to the player. */
    suspend fun streamUrl(channel: XtLiveStream): String

    /** Recent + upcoming programmes for a channel. */
    suspend fun shortEpg(streamId: Int, limit: Int): List<EpgProgram>

    /** Titles currently on air, keyed by streamId. Empty when the source has no bulk guide
     *  (the default). */
    suspend fun nowPlayingTitles(
        streamIds: List<Int>,
        nowMs: Long,
    ): Map<Int, String> = emptyMap()

    /** Guide listings for a channel, or `null` when the source has none to offer (the default). */
    suspend fun guideEpg(streamId: Int, limit: Int): List<EpgProgram>? = null

    /** True while the source is ingesting guide data. */
    fun guideIngesting(): Boolean = false

    /** Channels that get programme-aware catch-up: the source must support catch-up and the
     *  channel must carry the `tv_archive` flag. */
    fun hasCatchup(channel: XtLiveStream): Boolean = supportsCatchup && channel.tvArchive == 1

    /** Whether [program] can be replayed: the channel has catch-up and the programme started
     *  before the point one minute ago. */
    fun canCatchup(channel: XtLiveStream, program: EpgProgram, nowMs: Long): Boolean =
        hasCatchup(channel) && minOf(program.stopMs, nowMs - 60_000L) > program.startMs

    /** Number of catch-up days; 0 = no catch-up data. */
    suspend fun catchupDays(): Int = 0

    /** Just the archived channels. */
    suspend fun catchupChannels(): List<XtLiveStream> = emptyList()

    /** Programs of [channel] between [dayStartMs] and [dayEndMs]. */
    suspend fun catchupDayPrograms(
        channel: XtLiveStream,
        dayStartMs: Long,
        dayEndMs: Long,
    ): List<EpgProgram> = emptyList()

    /** The archive URL for [program], or `null` when it can't be resolved. */
    suspend fun catchupUrl(channel: XtLiveStream, program: EpgProgram): String? = null

    /** Programmes around now for [channel]. The default ignores [backMs] and reads [shortEpg]. */
    suspend fun programsAround(channel: XtLiveStream, backMs: Long, limit: Int): List<EpgProgram> =
        shortEpg(channel.streamId, limit)

    // ─── Capability flags ────────────────────────────────────────────────
    // Each is answered per source. Defaults describe the plainest behaviour; every real source
    // overrides the ones it has.

    /** Live streams are served as HLS. */
    val liveIsHls: Boolean get() = false

    /** The user can create a recording for a programme on this source. Off by default. */
    val canRecord: Boolean get() = false

    /** The source limits concurrent connections. Off by default. */
    val connectionCapped: Boolean get() = false

    /** The recordings this account has scheduled. Empty by default. */
    suspend fun scheduledRecordings(): List<ScheduledRecording> = emptyList()

    // ─── Multiview relay ─────────────────────────────────────────────────

    /** The source can relay streams. Off by default. */
    val supportsRelay: Boolean get() = false

    /** The relay URL for [channel], or `null` when it can't be resolved (the default). */
    suspend fun relayStreamUrl(channel: XtLiveStream): String? = null

    /** Free multiview slots, or `null` when they can't be read (the default). */
    suspend fun multiviewSlots(): ScreenSlots? = null

    /** Take [extra] multiview slots, held until [releaseMultiviewSlots] hands back the generation
     *  this returns. [onGeneration] receives that generation as soon as it is known. The default
     *  holds nothing and returns 0. */
    suspend fun holdMultiviewSlots(extra: Int, onGeneration: (Long) -> Unit = {}): Long = 0L

    /** Hand back the slots held under [generation]; [shouldRelease] lets the caller call it off.
     *  The default has nothing to release and reports success. */
    suspend fun releaseMultiviewSlots(generation: Long, shouldRelease: () -> Boolean = { true }): Boolean = true

    // ─── Connection cap ──────────────────────────────────────────────────

    /** The provider's concurrent-connection cap, or `null` when it isn't known (the default). */
    suspend fun maxConnections(): Int? = null

    // ─── Registered devices ──────────────────────────────────────────────

    /** The other devices registered under this account. Empty by default. */
    suspend fun otherRegisteredDevices(): List<RegisteredDevice> = emptyList()

    /** Remove the registered device [uuid]. The default throws: the account has no device list. */
    suspend fun removeRegisteredDevice(uuid: String) {
        // error() throws IllegalStateException, so callers must only offer removal when the source
        // overrides this.
        error("This account has no device list.")
    }

    /** Remove several registered devices [uuids] in one call. The default throws: the account has
     *  no device list. */
    suspend fun removeRegisteredDevices(uuids: Collection<String>) {
        // This default does not fall back to calling removeRegisteredDevice per id. A source that
        // overrides only the single-device call still throws here.
        error("This account has no device list.")
    }

    // ─── Recording ───────────────────────────────────────────────────────

    /** Schedule a recording of [program] on [channel]. Null when the source can't record
     *  (see [canRecord]). */
    suspend fun scheduleRecording(channel: XtLiveStream, program: EpgProgram): RecordOutcome? = null

    // ─── Search ──────────────────────────────────────────────────────────

    /** A completed in-memory search index, or `null` when the source holds none (the default). */
    fun cachedSearchIndex(): ChannelSearchIndex? = null

    /** Resolve [query] against the completed in-memory index only. Returns `null` when there is
     *  no such index. */
    suspend fun searchHeld(
        query: String,
        limit: Int,
        keep: ((XtLiveStream) -> Boolean)? = null,
    ): List<XtLiveStream>? {
        // Returning null rather than an empty list lets callers tell "no index held" apart from
        // "index held but nothing matched", and fall back to searchChannels.
        val index = cachedSearchIndex() ?: return null
        // A null keep accepts every channel.
        return LiveChannelSearch.filter(index, query, limit, keep ?: { true })
    }

    /** Full-channel-list search: resolve [query] against an index built from the whole [channels]
     *  list. */
    suspend fun searchChannels(
        query: String,
        limit: Int,
        keep: ((XtLiveStream) -> Boolean)? = null,
    ): List<XtLiveStream> {
        // This ignores cachedSearchIndex and fetches the full list with a null category on every
        // call. Any caching depends on the source's channels().
        val list = channels(null)
        // The index is rebuilt from the list on each search and discarded afterwards.
        return LiveChannelSearch.filter(ChannelSearchIndex.of(list), query, limit, keep ?: { true })
    }

    /** Warm the channel list the search reads. */
    suspend fun prepareSearch() {
        // The result is discarded. The only effect is whatever channels(null) does as a side
        // effect, so a later searchChannels can reuse it.
        channels(null)
    }

    // ─── Catch-up ────────────────────────────────────────────────────────

    /** The source offers catch-up. Off by default. */
    val supportsCatchup: Boolean get() = false

    /** How far back catch-up reaches for [channel], in milliseconds. One day by default. */
    fun catchupBackMs(channel: XtLiveStream): Long = 86_400_000L

    /** The earliest start catch-up can replay for [program]. Defaults to the programme's start. */
    fun catchupWindowStartMs(program: EpgProgram): Long = program.startMs

    // ─── Guide ───────────────────────────────────────────────────────────

    /** Stream ids whose guide data changed. Never emits by default. */
    val guideUpdates: Flow<Set<Int>>
        get() = emptyFlow()

    /** Stream ids whose guide data was ingested. Never emits by default. */
    val guideIngestUpdates: Flow<Set<Int>>
        get() = emptyFlow()

    /** Progress of the guide load. Null = no progress to show (the default). */
    val guideLoadProgress: Flow<GuideLoadProgress?>
        get() = flowOf(null)

    /** Pull a fresh channel list. Default no-op. */
    suspend fun refreshStreams() = Unit

    /** HTTP client used for playback; the [base] client by default. */
    fun playbackHttp(base: OkHttpClient): OkHttpClient = base

    /**
     * The default ignores url and returns the same agent string for every stream. Override it when
     * a source needs a per-URL agent.
     */
    fun playbackUserAgent(url: String): String = "Lavf53.32.100"

    /** Drop whatever extra guide data catch-up loaded. Default no-op. */
    fun releaseCatchupDay() = Unit
}
