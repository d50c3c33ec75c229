package com.solrivia.app.data.live

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.BlobCache
import com.solrivia.app.data.catalog.ResolverCatalogClient
import com.solrivia.app.data.catalog.ResolverEpgClient
import com.solrivia.app.data.catalog.ResolverStreamClient
import com.solrivia.app.data.catalog.db.GuidePolicy
import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.LiveChannelRepository
import com.solrivia.app.data.catalog.db.LiveSyncEntity
import com.solrivia.app.data.catalog.db.StoredGuide
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.GuideLoadProgress
import com.solrivia.app.data.xtream.PanelEpgClient
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.data.xtream.XtreamCatchup
import com.solrivia.app.data.xtream.XtreamClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The live channels of one Xtream account. The channel list is kept on disk in
 * [store]: from the resolver catalog when the line is portal-bound ([resolver] and
 * [portalId] set, and the account has a catalogKey), else from the panel's own lists.
 * The guide of a portal-bound line is the resolver's ([resolverEpg]); without one, and for other
 * lines, it is the panel's xmltv.php, stored through [guides] by [panelEpg]. The user's extra
 * XMLTV feeds ([extraEpg]) are laid over it through [GuideMerge].
 */
class XtreamLiveSource(
    internal val account: XtreamAccount,
    private val client: XtreamClient,
    internal val store: LiveChannelRepository,
    private val guides: GuideRepository? = null,
    private val panelEpg: PanelEpgClient? = null,
    internal val resolver: ResolverCatalogClient? = null,
    private val portalId: String = "",
    private val resolverCache: BlobCache? = null,
    private val streamResolver: ResolverStreamClient? = null,
    /** The resolver's guide for a portal-bound line. */
    private val resolverEpg: ResolverEpgClient? = null,
    /** The user's extra XMLTV feeds for this line, or null without any. */
    private val extraEpg: ExtraEpgOverlay? = null,
    /** Whether a guide fetch may still store what it got: the account and its portal id are unchanged. */
    private val mayWrite: suspend () -> Boolean = { true },
    /** Guide freshness budget in ms, re-read on every refresh. */
    private val guideFreshMs: () -> Long = { GUIDE_FRESH_MS },
    private val now: () -> Long = { System.currentTimeMillis() },
) : LiveSource {

    override val displayName: String get() = account.displayName

    // ─── Channel list memo (see ensureLiveBody) ─────────────────────────

    /** The store fence the flags below were built under. */
    internal var memoFence: LiveChannelRepository.Fence? = null

    /** A list was fetched in this memo. */
    internal var liveFetched = false

    /** The resolver list on disk is the one shown. */
    internal var liveHeld = false

    /** The panel list on disk is the one shown. */
    internal var panelListHeld = false

    /** When the list shown was fetched. */
    internal var liveFetchedAt = 0L

    internal val resolverConfigured: Boolean
        get() = resolver != null && portalId.isNotBlank() && account.catalogKey.isNotBlank()

    /** Scope of this account's panel guide: channel numbers differ between the two list origins. */
    internal val panelGuideScope: String
        get() = if (resolverConfigured) "resolver:${account.catalogKey}" else "panel"

    /** The list shown is held and younger than [LIVE_TTL_MS]. */
    internal fun listCurrent(): Boolean = (liveHeld || panelListHeld) && !liveMemoStale()

    internal fun liveMemoStale(): Boolean = now() - liveFetchedAt !in 0 until LIVE_TTL_MS

    internal fun usableStale(fetchedAt: Long): Boolean = now() - fetchedAt in 0..LIVE_STALE_MAX_MS

    /** Stops a fetch for an account that was signed out meanwhile. */
    internal suspend fun checkMayFetch() {
        check(store.signedIn(account.key)) { "This account was removed." }
    }

    internal suspend fun storedResolver(): LiveSyncEntity? =
        store.sync(account.key)?.takeIf { it.source == SOURCE_RESOLVER && it.scope == account.catalogKey }

    private suspend fun storedPanel(): LiveSyncEntity? =
        store.sync(account.key)?.takeIf { it.source == SOURCE_PANEL }

    /** Fetches the resolver catalog and writes it to [store] under [fence]. */
    internal suspend fun refreshResolverLocked(client: ResolverCatalogClient, fence: LiveChannelRepository.Fence) {
        val fetched = client.fetchLive(portalId, account.catalogKey, resolverCache) ?: return
        val live = fetched.value ?: return
        liveFetched = true
        if (store.ingest(account.key, SOURCE_RESOLVER, account.catalogKey, fetched.fetchedAt, now(),
                live.categories, live.streams, fence)) {
            liveHeld = true
            liveFetchedAt = fetched.fetchedAt
        }
    }

    /** Holds a fresh stored panel list, else fetches the panel's categories and streams into [store]. */
    internal suspend fun refreshPanelListLocked(fence: LiveChannelRepository.Fence) {
        val stored = storedPanel()
        if (stored != null && now() - stored.fetchedAt in 0 until LIVE_TTL_MS) {
            panelListHeld = true
            liveFetchedAt = stored.fetchedAt
            return
        }
        val fetchedAt = now()
        val fetched = runCatching {
            client.liveCategories(account) to client.liveStreams(account, null)
        }
        val (categories, streams) = fetched.getOrElse { e ->
            // A failed fetch keeps a stored list that is still usable.
            if (stored != null && usableStale(stored.fetchedAt)) {
                panelListHeld = true
                liveFetchedAt = stored.fetchedAt
                return
            }
            throw e
        }
        liveFetched = true
        if (store.ingest(account.key, SOURCE_PANEL, "", fetchedAt, fetchedAt, categories, streams, fence)) {
            panelListHeld = true
            liveFetchedAt = fetchedAt
        }
    }

    private suspend fun ensureList() = store.withAccountLock(account.key) { ensureLiveBody() }

    override suspend fun categories(): List<XtCategory> {
        ensureList()
        return store.categories(account.key)
    }

    override suspend fun channels(categoryId: String?): List<XtLiveStream> {
        ensureList()
        // The whole list, once read, is what the held search ([cachedSearchIndex]) looks in.
        return store.channels(account.key, categoryId)
            .also { if (categoryId == null) searchIndex = ChannelSearchIndex.of(it) }
    }

    override suspend fun channelsByIds(ids: Collection<Int>): List<XtLiveStream> {
        ensureList()
        return store.channelsByIds(account.key, ids)
    }

    override suspend fun refreshStreams() {
        store.withAccountLock(account.key) {
            liveFetchedAt = 0L
            ensureLiveBody()
        }
        // The next search reads the refreshed list.
        searchIndex = null
    }

    override suspend fun searchChannels(
        query: String,
        limit: Int,
        keep: ((XtLiveStream) -> Boolean)?,
    ): List<XtLiveStream> {
        ensureList()
        return store.search(account.key, query, limit, keep)
    }

    /** The whole channel list as last read by [channels]; null until then. */
    @Volatile
    private var searchIndex: ChannelSearchIndex? = null

    override fun cachedSearchIndex(): ChannelSearchIndex? = searchIndex

    // ─── Playback ───────────────────────────────────────────────────────

    /** The panel URL, or for a portal-bound line the URL the resolver hands out for its path. */
    override suspend fun streamUrl(channel: XtLiveStream): String {
        val direct = client.liveUrl(account, channel.streamId)
        val resolve = streamResolver ?: return direct
        if (portalId.isBlank()) return direct
        val url = direct.toHttpUrlOrNull() ?: return direct
        val origin = url.newBuilder().encodedPath("/").query(null).build().toString().trimEnd('/')
        return resolve.resolve(portalId, origin, url.encodedPath) ?: direct
    }

    /** A line whose live container is m3u8. */
    override val liveIsHls: Boolean get() = account.liveFormat.equals("m3u8", ignoreCase = true)

    /** The panel limits each line to its max_connections. */
    override val connectionCapped: Boolean get() = true

    /** The panel's max_connections for this line; null when the panel gives none. */
    override suspend fun maxConnections(): Int? = client.accountInfo(account).maxConnections.takeIf { it > 0 }

    override val supportsRelay: Boolean get() = true

    override suspend fun relayStreamUrl(channel: XtLiveStream): String? =
        client.liveRelayUrl(account, channel.streamId)

    // ─── Guide ──────────────────────────────────────────────────────────

    /** From the line's own guide, as [guideEpg] shows it; the panel's short EPG where that has nothing. */
    override suspend fun shortEpg(streamId: Int, limit: Int): List<EpgProgram> =
        guideEpg(streamId, limit)?.takeIf { it.isNotEmpty() } ?: client.shortEpg(account, streamId, limit)

    /** Request for one panel guide refresh. */
    class PanelRefresh(
        val policy: GuidePolicy,
        val mayWrite: suspend () -> Boolean = { true },
    )

    @Volatile
    private var panelMemo = PanelGuideMemo<StoredGuide>(null, 0L, 0)

    /** Fetches (or reads the stored) panel guide and moves the memo on. */
    internal suspend fun refreshPanel(epg: PanelEpgClient, local: GuideRepository, refresh: PanelRefresh) {
        val fetched = epg.fetch(account, { channels(null) }, refresh.policy, refresh.mayWrite)
        val memo = panelMemo
        panelMemo = memo.after(fetched, now(), memo.gen + 1) { refresh.policy.isFresh(it, now()) }
    }

    private fun panelPolicy() = GuidePolicy(account.key, panelGuideScope, guideFreshMs)

    @Volatile
    private var resolverMemo = PanelGuideMemo<StoredGuide>(null, 0L, 0)

    /** The resolver guide is stored under the line's catalog, as its channel list is. */
    private fun resolverPolicy() = GuidePolicy(account.key, account.catalogKey, guideFreshMs)

    /** The resolver guide of a portal-bound line, fetched when the held one is no longer fresh. */
    private suspend fun resolverGuide(epg: ResolverEpgClient): StoredGuide? {
        val held = resolverMemo.data
        if (held != null && held.usableAt(now()) && resolverPolicy().isFresh(resolverMemo.fetchedAt, now())) {
            return held
        }
        val fetched = runCatching { epg.fetchEpg(portalId, account.catalogKey, resolverPolicy(), mayWrite) }.getOrNull()
        val memo = resolverMemo
        resolverMemo = memo.after(fetched, now(), memo.gen + 1) { resolverPolicy().isFresh(it, now()) }
        return resolverMemo.data
    }

    /**
     * The resolver guide for a portal-bound line; without one (as the channel list falls back to
     * the panel's), the panel guide, refreshed when the held one can no longer show what is on now.
     */
    private suspend fun guide(): StoredGuide? {
        val local = guides ?: return null
        if (resolverConfigured && resolverEpg != null) resolverGuide(resolverEpg)?.let { return it }
        val epg = panelEpg ?: return null
        val held = panelMemo.data
        if (held != null && held.usableAt(now()) && panelPolicy().isFresh(panelMemo.fetchedAt, now())) {
            return held
        }
        runCatching { refreshPanelEpg(epg, local, PanelRefresh(panelPolicy(), mayWrite)) }
        return panelMemo.data
    }

    override suspend fun nowPlayingTitles(streamIds: List<Int>, nowMs: Long): Map<Int, String> {
        val guide = guide()
        return GuideMerge.titles(streamIds, guide != null, extraEpg?.state(), nowMs,
            baseTitles = { ids -> loadNowPlayingTitles(guides, guide, nowMs, ids) },
            baseWithFuture = { sids -> loadNowPlayingPrograms(guides, guide, nowMs, sids) },
        )
    }

    /** The stored row, with the extra feeds laid over it; null when neither has this line's guide. */
    override suspend fun guideEpg(streamId: Int, limit: Int): List<EpgProgram>? {
        val guide = guide()
        val nowMs = now()
        val afterSec = nowMs / 1000
        // One read of the base row serves both the row and the has-future test.
        val cached = Ref.ObjectRef<List<EpgProgram>>()
        return GuideMerge.row(streamId, guide != null, extraEpg?.state(), nowMs, afterSec, limit,
            baseRow = { mergedRowLoad(cached, guides, guide, streamId, afterSec, limit) },
            baseHasFuture = { mergedRowHasRows(afterSec, nowMs, guides, guide, streamId, cached, limit) },
        )
    }

    override val guideUpdates: Flow<Set<Int>>
        get() = extraEpg?.updates ?: emptyFlow()

    override val guideLoadProgress: Flow<GuideLoadProgress?>
        get() {
            val panel = panelEpg?.progress(account) ?: flowOf(null)
            val extra = extraEpg?.progress ?: return panel
            return combine(panel, extra) { p, e -> mergeGuideLoadProgress(p, e) }
        }

    // ─── Catch-up ───────────────────────────────────────────────────────

    override val supportsCatchup: Boolean get() = true

    override suspend fun catchupChannels(): List<XtLiveStream> {
        ensureList()
        return store.archivedChannels(account.key)
    }

    override suspend fun catchupDays(): Int = catchupChannels().maxOfOrNull { it.tvArchiveDuration } ?: 0

    override suspend fun catchupDayPrograms(
        channel: XtLiveStream,
        dayStartMs: Long,
        dayEndMs: Long,
    ): List<EpgProgram> = client.archiveEpg(account, channel.streamId)
        .filter { it.startMs in dayStartMs until dayEndMs }

    override suspend fun catchupUrl(channel: XtLiveStream, program: EpgProgram): String? =
        client.catchupUrl(account, channel, program)

    /** The panel's archive listing (only programmes it can replay), back to [backMs] ago. */
    override suspend fun programsAround(channel: XtLiveStream, backMs: Long, limit: Int): List<EpgProgram> {
        val from = System.currentTimeMillis() - backMs
        return client.archiveEpg(account, channel.streamId).filter { it.stopMs > from }.takeLast(limit)
    }

    override fun catchupBackMs(channel: XtLiveStream): Long = XtreamCatchup.windowMs(channel)

    override fun catchupWindowStartMs(program: EpgProgram): Long = XtreamCatchup.windowStartMs(program)

    companion object {
        const val SOURCE_PANEL = "PANEL"
        const val SOURCE_RESOLVER = "RESOLVER"

        /** A held channel list is refetched after this long. */
        const val LIVE_TTL_MS = 12 * 60 * 60 * 1000L

        /** How old a stored list may be and still be shown when a fetch fails. */
        const val LIVE_STALE_MAX_MS = 7 * 24 * 60 * 60 * 1000L

        const val GUIDE_FRESH_MS = 24 * 60 * 60 * 1000L
    }
}

/** The stored base row of [streamId] from [afterSec], loaded once into [cached]. */
internal suspend fun mergedRowBase(
    cached: Ref.ObjectRef<List<EpgProgram>>,
    local: GuideRepository?,
    guide: StoredGuide?,
    streamId: Int,
    afterSec: Long,
    limit: Int,
): List<EpgProgram> {
    cached.element?.let { return it }
    val row = if (local == null || guide == null) emptyList() else local.row(guide, streamId, afterSec, limit)
    cached.element = row
    return row
}
