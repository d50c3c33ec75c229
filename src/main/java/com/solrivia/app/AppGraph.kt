package com.solrivia.app

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.navigation.NavHostController
import com.solrivia.app.core.AppJson
import com.solrivia.app.core.ConnectTrace
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.cache.AppCaches
import com.solrivia.app.data.cache.SourceRefresher
import com.solrivia.app.data.catalog.SourcesRegistry
import com.solrivia.app.data.catalog.db.XtreamCatalogRepository
import com.solrivia.app.data.cloudtv.CloudTvAccountChanges
import com.solrivia.app.data.cloudtv.CloudTvCatchupStore
import com.solrivia.app.data.cloudtv.CloudTvClient
import com.solrivia.app.data.cloudtv.CloudTvConfig
import com.solrivia.app.data.cloudtv.CloudTvEpgStore
import com.solrivia.app.data.cloudtv.CloudTvFavoritesSync
import com.solrivia.app.data.cloudtv.CloudTvNativeSession
import com.solrivia.app.data.cloudtv.CloudTvProfiles
import com.solrivia.app.data.cloudtv.CloudTvRecordings
import com.solrivia.app.data.cloudtv.CloudTvSessionRegistry
import com.solrivia.app.data.cloudtv.CloudTvUserObject
import com.solrivia.app.data.cloudtv.hasSamePlaybackConfig
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.data.live.CloudTvLiveSource
import com.solrivia.app.data.live.ExtraEpgOverlay
import com.solrivia.app.data.provider.PairCloudTv
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.accounts.key
import com.solrivia.app.data.catalog.BlobCache
import com.solrivia.app.data.catalog.HomeCache
import com.solrivia.app.data.catalog.HomeContent
import com.solrivia.app.data.catalog.PlaybackGateway
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.catalog.ResolverBlobStore
import com.solrivia.app.data.catalog.ResolverCatalogClient
import com.solrivia.app.data.catalog.ResolverEpgClient
import com.solrivia.app.data.catalog.ResolverStreamClient
import com.solrivia.app.data.catalog.db.CatalogDatabase
import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.LiveChannelRepository
import com.solrivia.app.data.categories.CategoryNamesStore
import com.solrivia.app.data.cloudtv.CloudTvBootstrap
import com.solrivia.app.data.diag.DiagClient
import com.solrivia.app.data.diag.DiagSession
import com.solrivia.app.data.emby.EmbyCertTrust
import com.solrivia.app.data.emby.EmbyClient
import com.solrivia.app.data.emby.EmbyHttp
import com.solrivia.app.data.emby.EmbyEmbeddedSubtitle
import com.solrivia.app.data.emby.EmbySession
import com.solrivia.app.data.emby.EmbySignInAgain
import com.solrivia.app.data.emby.EmbySubtitleCache
import com.solrivia.app.data.emby.KeystoreSecretBox
import com.solrivia.app.data.engine.EngineOverrideStore
import com.solrivia.app.data.epg.ExtraEpgClient
import com.solrivia.app.data.epg.ExtraEpgStore
import com.solrivia.app.data.favorites.FavoritesStore
import com.solrivia.app.data.history.ViewHistoryStore
import com.solrivia.app.data.history.viewedTitleFor
import com.solrivia.app.data.live.BoundedSourceCache
import com.solrivia.app.data.live.LiveLine
import com.solrivia.app.data.live.LiveSearch
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.live.XtreamLiveSource
import com.solrivia.app.data.meta.MetaClient
import com.solrivia.app.data.parental.ParentalControlsStore
import com.solrivia.app.data.parental.ParentalSession
import com.solrivia.app.data.portal.PortalAdditions
import com.solrivia.app.data.portal.PortalAdditionsFinder
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.portal.PortalStore
import com.solrivia.app.data.prefs.PrefsStore
import com.solrivia.app.data.provider.PairDeviceInfo
import com.solrivia.app.data.provider.PairResponse
import com.solrivia.app.data.provider.PortalHttpException
import com.solrivia.app.data.provider.ProviderPairClient
import com.solrivia.app.data.provider.SlugResolverClient
import com.solrivia.app.data.recent.RecentChannelsStore
import com.solrivia.app.data.recordings.DvrScheduler
import com.solrivia.app.data.recordings.RecordingManager
import com.solrivia.app.data.recordings.RecordingPrefs
import com.solrivia.app.data.recordings.RecordingResumeStore
import com.solrivia.app.data.reminders.EpgReminderManager
import com.solrivia.app.data.reminders.ReminderTune
import com.solrivia.app.data.reminders.SubscriptionReminderStore
import com.solrivia.app.data.resume.ResumeStore
import com.solrivia.app.data.signin.BuiltInSignIn
import com.solrivia.app.data.sports.SportsFeedClient
import com.solrivia.app.data.sync.SyncClient
import com.solrivia.app.data.sync.SyncClock
import com.solrivia.app.data.update.UpdateManager
import com.solrivia.app.data.update.UpdateManifest
import com.solrivia.app.data.xtream.PanelEpgClient
import com.solrivia.app.data.xtream.PanelIpBypass
import com.solrivia.app.data.xtream.XtreamClient
import com.solrivia.app.playback.engine.VlcFonts
import com.solrivia.app.playback.engine.VlcRuntime
import com.solrivia.app.ui.common.consumeReminderWithToast
import com.solrivia.app.ui.common.openReminderIfLive
import com.solrivia.app.vpn.OpenVpnController
import com.solrivia.app.vpn.VpnManager
import com.solrivia.app.vpn.VpnStore
import coil.ImageLoader
import coil.disk.DiskCache
import coil.imageLoader
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer

/** The graph of the process, as MainActivity and the receivers reach it (`getAppGraph(ctx)`). */
fun getAppGraph(context: Context): AppGraph = context.appGraph

/**
 * The app's wiring: one instance per process, built by [App.onCreate]. It creates the stores,
 * clients, repositories and live sources, joins them, and owns the background work that belongs
 * to no screen (panel hosts for the IP bypass, the Emby pin, the guide refresh window, the
 * required-update gate, the portal checks and re-arming the reminder and DVR alarms).
 *
 * Members are declared in dependency order: Kotlin initialises them top-down, and some
 * constructors start collecting at once. The `init` block at the end starts the collectors.
 */
class AppGraph(val appContext: Application) {

    /** Outlives every screen. Not the main thread: callers hop to Main for their UI writes. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val json = AppJson.json

    private val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** The graph's own small state: the SyncClock offset and the built-in sign-in cache. */
    private val graphPrefs = appContext.getSharedPreferences("app_graph", Context.MODE_PRIVATE)

    // ─── HTTP ───────────────────────────────────────────────────────────

    /** Records the connect attempts per host, for the setup screen's "why did it fail". */
    val connectTrace = ConnectTrace()

    /** Retries hostname-blocked Xtream panels by IP; its host list follows the saved lines. */
    val panelIpBypass = PanelIpBypass()

    val http: OkHttpClient = OkHttpClient.Builder().eventListenerFactory(connectTrace).build()

    /** CloudTV catalogue documents, kept in an HTTP cache that Settings' cache clear empties. */
    private val catalogHttp: OkHttpClient = http.newBuilder()
        .cache(Cache(File(appContext.cacheDir, "cloudtv-catalog"), CATALOG_CACHE_BYTES))
        .build()

    /** Live streams reach the panels through the same IP bypass as the panel API. */
    val liveStreamHttp: OkHttpClient = http.newBuilder()
        .dns(panelIpBypass.dns())
        .addInterceptor(panelIpBypass.interceptor())
        .build()

    /** Local Emby server calls; its pin follows the saved Emby account (see [EmbyTrustCollector]). */
    val embyHttp = EmbyHttp(http)

    /** The server-corrected clock that stamps synced entries; its offset survives restarts. */
    val syncClock = SyncClock(
        initialOffsetMs = graphPrefs.getLong(KEY_SYNC_OFFSET, 0L),
        persist = { graphPrefs.edit().putLong(KEY_SYNC_OFFSET, it).apply() },
    )

    // ─── Stores ─────────────────────────────────────────────────────────

    val prefs = PrefsStore(appContext)

    /** The setup screen's name for [prefs]. */
    val settings: PrefsStore get() = prefs

    val accounts = AccountsStore(appContext, json)
    val parental = ParentalControlsStore(appContext, json)
    val parentalSession = ParentalSession()
    val favorites = FavoritesStore(appContext, json, syncClock)
    val resume = ResumeStore(appContext, json, syncClock)
    val recentChannels = RecentChannelsStore(appContext, json, syncClock)
    val viewHistory = ViewHistoryStore(appContext, json)
    val categoryNames = CategoryNamesStore(appContext, json)
    val engineOverrides = EngineOverrideStore(appContext, json)
    val portal = PortalStore(appContext, json)
    val extraEpgStore = ExtraEpgStore(appContext, json, PORTAL_EPG_URL)
    val homeCache = HomeCache(appContext, json)
    val recordingResume = RecordingResumeStore(appContext)
    val subscriptionReminders = SubscriptionReminderStore(appContext)
    val vpnStore = VpnStore(appContext)
    val resolverBlobs = ResolverBlobStore(File(appContext.filesDir, "resolver-blobs"))
    val playbackGateway = PlaybackGateway()

    /** The bundled sign-in options; a remote refresh is kept per app version and bundled config. */
    val builtInSignIn: BuiltInSignIn = BuiltInSignIn.readBuiltIn(appContext, json).let { builtIn ->
        val key = BuiltInSignIn.cacheKey(BuildConfig.VERSION_CODE, builtIn, json)
        BuiltInSignIn(
            builtIn,
            graphPrefs.getString(KEY_SIGN_IN_PREFIX + key, null),
            json,
        ) { graphPrefs.edit().putString(KEY_SIGN_IN_PREFIX + key, it).apply() }
    }

    /** Playback's "record this title as viewed": the same path as RecordViewHistoryAction. */
    val history = History()

    inner class History {
        suspend fun record(item: PlaybackItem) {
            val title = viewedTitleFor(
                item = item,
                accounts = accounts.currentXtreamAccounts(),
                now = syncClock.now(),
            ) ?: return
            viewHistory.record(title)
        }
    }

    val epgReminders = EpgReminderManager(appContext, accounts, appScope, syncClock)

    /** Cloud sync of resume points, favourites, reminders and recent channels. */
    private val sync = SyncClient(http, json, portal, resume, favorites, epgReminders, recentChannels, accounts, syncClock)

    // ─── Clients ────────────────────────────────────────────────────────

    val xtream = XtreamClient(http, json, accounts, panelIpBypass)

    val emby = EmbyClient(http, json, accounts, embyHttp = embyHttp, secrets = KeystoreSecretBox())

    /** Extracted embedded subtitles; AppCaches counts this directory. */
    val embySubtitles = EmbySubtitleCache(File(appContext.cacheDir, "emby-subtitles"))

    /** Playback's name for the embedded-subtitle download. */
    val embyRepository = EmbyRepository()

    inner class EmbyRepository {
        suspend fun downloadEmbeddedSubtitle(
            itemId: String,
            session: EmbySession,
            subtitle: EmbyEmbeddedSubtitle,
        ): File = emby.embeddedSubtitleFile(itemId, session.mediaSourceId, subtitle, embySubtitles)
    }

    val embySignInAgain = EmbySignInAgain(appScope, emby)

    val provider = ProviderPairClient(http, json)
    val resolver = SlugResolverClient(http, json, BuildConfig.RESOLVER_BASE, BuildConfig.RESOLVER_PUBKEY)
    val sportsFeed = SportsFeedClient(http, json, BuildConfig.RESOLVER_BASE)
    val meta = MetaClient(http, json, BuildConfig.RESOLVER_BASE, File(appContext.cacheDir, "tmdb-meta"))
    val updates = UpdateManager(appContext, http, json)
    val cloudTvBootstrap = CloudTvBootstrap(http, json)

    /** Support logs go to the resolver's diag endpoints. */
    val diag = DiagSession(
        appContext,
        DiagClient(http, BuildConfig.RESOLVER_BASE),
        appScope,
        appInfo = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
    ) {
        DiagSession.Origin(
            device = deviceModel,
            users = (
                accounts.currentXtreamAccounts().map { it.username } +
                    accounts.currentCloudTvAccounts().map { it.userId } +
                    listOfNotNull(accounts.currentEmby()?.username)
                ).joinToString(", "),
        )
    }

    val vpn = VpnManager(http, vpnStore, OpenVpnController(appContext), appContext.packageName)

    val vlcRuntime = VlcRuntime(appContext)
    val vlcFonts = VlcFonts(appContext, vlcRuntime)

    // ─── Catalog and guide ─────────────────────────────────────────────

    private val accountExists: suspend (String) -> Boolean = { key ->
        accounts.findXtream(key) != null || accounts.findCloudTv(key) != null
    }

    internal val catalogDb: CatalogDatabase = CatalogDatabase.build(appContext)
    internal val guides = GuideRepository(catalogDb, accountExists)
    val liveChannels = LiveChannelRepository(catalogDb, accountExists)
    val xtreamGuides = PanelEpgClient(http, guides, scope = appScope)
    val extraEpgClient = ExtraEpgClient(http, guides, referenced = ExtraEpgUrlsLoader(this))
    private val resolverCatalog = ResolverCatalogClient(http, json, BuildConfig.RESOLVER_BASE)
    private val resolverStreams = ResolverStreamClient(http, json, BuildConfig.RESOLVER_BASE)
    private val resolverEpg = ResolverEpgClient(http, json, BuildConfig.RESOLVER_BASE, guides)

    val xtreamCatalog = XtreamCatalogRepository(
        catalogDb,
        fetchVod = { xtream.vodStreams(it) },
        fetchSeries = { xtream.seriesList(it) },
        fetchVodCategories = { xtream.vodCategories(it) },
        fetchSeriesCategories = { xtream.seriesCategories(it) },
        accountExists = { accounts.findXtream(it) != null },
    )

    val sources = SourcesRegistry(
        xtream,
        emby,
        accounts,
        resume,
        catalog = xtreamCatalog,
        hasArchive = { catalogDb.liveDao().hasArchive(it) },
        embyClearedAt = { viewHistory.embyClearedAt.first() },
        libraryHides = { parental.libraryHides.first() },
    )

    // ─── Live ──────────────────────────────────────────────────────────

    /** One source per Xtream line; a changed account or portal id builds a fresh one. */
    private val xtreamSources = BoundedSourceCache<String, Pair<XtreamAccount, String>, XtreamLiveSource>(8)

    /** The live source of [accountKey]; throws when no such account is signed in. */
    suspend fun liveSourceFor(accountKey: String): LiveSource {
        val account = accounts.findXtream(accountKey)
            ?: return cloudTvLiveSourceFor(accountKey)
        val pid = currentPortalIdFor(accountKey)
        return xtreamSources.getOrCreate(accountKey, account to pid) {
            XtreamLiveSource(
                account = account,
                client = xtream,
                store = liveChannels,
                guides = guides,
                panelEpg = xtreamGuides,
                resolver = resolverCatalog,
                portalId = pid,
                resolverCache = BlobCache(resolverBlobs, accountKey, pid),
                streamResolver = resolverStreams,
                resolverEpg = resolverEpg,
                extraEpg = ExtraEpgOverlay(
                    extraEpgClient,
                    config = LiveSourceExtraEpgConfigLoader(this, accountKey),
                    generation = { extraEpgGeneration.get() },
                    refreshMs = { guideRefreshMs },
                    scope = appScope,
                    channels = { liveSourceFor(accountKey).channels(null) },
                ),
                mayWrite = LiveSourceAccountMatcher(this, accountKey, account, pid),
                guideFreshMs = { guideRefreshMs },
            )
        }
    }

    /** The live player's name for [liveSourceFor]. */
    val liveSources = LiveSources()

    inner class LiveSources {
        suspend fun open(accountKey: String): LiveSource = liveSourceFor(accountKey)
    }

    /**
     * The source of the last watched channel's account, else of the first live account; throws
     * when there is none.
     */
    suspend fun activeLiveSource(): LiveSource {
        val keys = accounts.currentXtreamAccounts().map { it.key } +
            accounts.currentCloudTvAccounts().map { it.key }
        val last = prefs.lastChannel()?.first
        val key = last?.takeIf { it in keys } ?: keys.firstOrNull()
            ?: throw IllegalStateException("No TV account found")
        return liveSourceFor(key)
    }

    fun forgetXtreamSource(accountKey: String) = xtreamSources.remove(accountKey)

    private fun configOf(account: CloudTvAccount) = CloudTvConfig(
        account.cdnBase, account.ims, account.cms, account.crm, account.productId, account.akamaiKey,
    )

    /** This box's device lease per CloudTV account; an edited account gets a fresh session. */
    val nativeSessions = CloudTvSessionRegistry(
        create = NativeSessionFactory(this),
        signOut = NativeSessionSignOut(),
        isCurrent = { accounts.findCloudTv(it.key)?.hasSamePlaybackConfig(it) == true },
        onReleaseFailure = { runCatching { DiagLog.i("CloudTv", "device release failed: ${it.message}") } },
    )

    fun newCloudTvNativeSession(account: CloudTvAccount) = CloudTvNativeSession(
        http,
        json,
        account,
        boxId = { accounts.deviceId() },
        model = deviceModel,
        type = CLOUDTV_DEVICE_TYPE,
        appVersion = BuildConfig.VERSION_NAME,
    )

    @Volatile private var cloudTvForeground = true

    /** A CloudTV account's device stays leased while the app is in front or records from it. */
    fun cloudTvInUse(accountKey: String): Boolean =
        cloudTvForeground || recorder.active.value.any { it.request.accountKey == accountKey }

    /** Leaving the app hands back the CloudTV devices it no longer uses; returning syncs. */
    fun setCloudTvForeground(foreground: Boolean) {
        cloudTvForeground = foreground
        if (foreground) appScope.launch { sync.sync() }
        if (foreground) return
        appScope.launch {
            accounts.currentCloudTvAccounts().forEach {
                runCatching { ReleaseIdleCloudTvDevice(this@AppGraph, it)() }
            }
        }
    }

    fun prewarmCloudTv() {
        appScope.launch {
            accounts.currentCloudTvAccounts().forEach { runCatching { nativeSessions.get(it) } }
        }
    }

    private val cloudTvSources = BoundedSourceCache<String, CloudTvAccount, CloudTvLiveSource>(8)

    /** Account edits and removals, serialised, with their cleanups (sessions, sources, sync). */
    private val cloudTvChanges = CloudTvAccountChanges(
        current = accounts::findCloudTv,
        all = accounts::currentCloudTvAccounts,
        persist = { accounts.upsertCloudTv(it) },
        delete = accounts::removeCloudTv,
        invalidateSource = { forgetCloudTvSource(it) },
        release = CloudTvSessionRemoval(this),
        onSaved = CloudTvAccountEditCleanup(this),
        onRemoved = CloudTvAccountDeleteCleanup(this),
    )

    suspend fun saveCloudTvAccount(account: CloudTvAccount) = cloudTvChanges.save(account)

    suspend fun removeCloudTvAccount(account: CloudTvAccount): Boolean = cloudTvChanges.remove(account)

    suspend fun removeAllCloudTvAccounts() = cloudTvChanges.removeAll()

    /** Runs inside [cloudTvChanges]: must not call back into it. */
    fun forgetCloudTvSource(accountKey: String) = cloudTvSources.remove(accountKey)

    private fun recordingsOf(account: CloudTvAccount, client: CloudTvClient) = CloudTvRecordings(
        http, json, client, configOf(account), account.webApiLocation, account.userId, account.password,
    )

    suspend fun cloudTvLiveSourceFor(accountKey: String): CloudTvLiveSource = cloudTvChanges.read {
        val account = accounts.findCloudTv(accountKey) ?: throw IllegalStateException("TV account not found")
        cloudTvSources.getOrCreate(accountKey, account) {
            val client = CloudTvClient(catalogHttp, json, configOf(account))
            val guideDir = File(appContext.cacheDir, "cloudtv-epg")
            CloudTvLiveSource(
                account,
                client,
                json,
                epgStore = CloudTvEpgStore(guideDir, account.key),
                catchupStore = CloudTvCatchupStore(guideDir, account.key),
                recordings = recordingsOf(account, client),
                session = { nativeSessions.get(account) },
                scope = appScope,
                extraEpg = ExtraEpgOverlay(
                    extraEpgClient,
                    config = CloudTvLiveSourceConfigLoader(this, account.key),
                    generation = { extraEpgGeneration.get() },
                    refreshMs = { guideRefreshMs },
                    scope = appScope,
                    channels = { LiveSourceForFunction(this, account.key)().channels(null) },
                ),
            )
        }
    }

    suspend fun cloudTvRecordingsFor(accountKey: String): CloudTvRecordings {
        val account = accounts.findCloudTv(accountKey) ?: throw IllegalStateException("TV account not found")
        return recordingsOf(account, CloudTvClient(catalogHttp, json, configOf(account)))
    }

    val cloudTvFavoritesSync = CloudTvFavoritesSync(
        accounts,
        favorites,
        appScope,
        profilesFor = { acc ->
            CloudTvProfiles(http, json, configOf(acc), acc.userId, acc.password, CloudTvUserObject(http, json))
        },
        channelLookup = { key -> runCatching { cloudTvLiveSourceFor(key) }.getOrNull()?.let(::CloudTvChannelLookup) },
    )

    /** Settings' and the pairing's names for the CloudTV account calls. */
    val cloudTv = CloudTv()

    inner class CloudTv {
        suspend fun profiles(account: CloudTvAccount) = cloudTvFavoritesSync.profiles(account.key)

        suspend fun signIn(tv: PairCloudTv, label: String, cdnBase: String): CloudTvAccount =
            cloudTvBootstrap.resolve(tv.serviceId, tv.productId, tv.username, tv.password, cdnBase = cdnBase)
                .copy(label = label)
    }

    val liveSearch = LiveSearch(
        lines = {
            accounts.currentXtreamAccounts().map { LiveLine(it.key, it.displayName) } +
                accounts.currentCloudTvAccounts().map { LiveLine(it.key, it.displayName) }
        },
        sourceFor = { key -> runCatching { liveSourceFor(key) }.getOrNull() },
        hiddenFor = { key ->
            parental.hidden.first().filter { it.accountKey == key }.toSet() to
                parental.hiddenCategories.first().filter { it.accountKey == key }.toSet()
        },
        scope = appScope,
    )

    // ─── Recordings ────────────────────────────────────────────────────

    val recorder = RecordingManager(
        appContext,
        http,
        json,
        prefs = RecordingPrefs(appContext),
        sourceFor = RecorderLiveSourceFunction(this),
        scope = appScope,
    )

    val dvrScheduler = DvrScheduler(appContext, recorder, accounts, appScope)

    /** Portal logos: their own disk cache, and no logo body over about 2 MB. */
    private val logoLoader: ImageLoader = ImageLoader.Builder(appContext)
        .diskCache { DiskCache.Builder().directory(appContext.cacheDir.resolve("portal_logo")).build() }
        .okHttpClient {
            http.newBuilder().addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                val body = response.body ?: return@addNetworkInterceptor response
                response.newBuilder()
                    .body(LogoCappedSource(body.source()).buffer().asResponseBody(body.contentType(), body.contentLength()))
                    .build()
            }.build()
        }
        .build()

    val caches = AppCaches(
        cacheDir = appContext.cacheDir,
        extraFiles = CatalogDatabase.files(appContext),
        posterLoader = { appContext.imageLoader },
        logoLoader = logoLoader,
        catalogHttp = catalogHttp,
        sources = sources,
        compactCatalog = { xtreamCatalog.compact() },
        clearLiveChannels = { liveChannels.clearAll() },
        clearStoredGuides = { guides.clearAll() },
        resolverBlobs = resolverBlobs,
        homeCache = homeCache,
        forgetSources = {
            xtreamSources.clear()
            cloudTvSources.clear()
        },
        invalidateMeta = { meta.clearMemory() },
    )

    /** "Refresh all": drops the guides and sources, then reloads Home. */
    val refresher = SourceRefresher(
        appScope,
        bumpHome = { homeRefreshGeneration++ },
        clearGuides = { caches.clearGuides() },
    )

    /** Bytes freed. */
    suspend fun clearCacheOutcome(): Long = caches.clear()

    // ─── UI state shared between screens ───────────────────────────────

    sealed class RequiredUpdate {
        /** The first check has not answered yet. */
        object Checking : RequiredUpdate()

        /** The installed build is below the manifest's minimum: the app is blocked. */
        data class Required(val manifest: UpdateManifest) : RequiredUpdate()

        object None : RequiredUpdate()
    }

    private val _requiredUpdate = MutableStateFlow<RequiredUpdate>(
        if (updates.enabled) RequiredUpdate.Checking else RequiredUpdate.None,
    )
    val requiredUpdate: StateFlow<RequiredUpdate> = _requiredUpdate

    private val updateCheckRunning = AtomicBoolean(false)

    val homeNotice = MutableStateFlow<String?>(null)
    val portalAdditions = MutableStateFlow<PortalAdditions?>(null)
    val hubContent = MutableStateFlow<Pair<Int, HomeContent>?>(null)
    val homeLoads = MutableStateFlow<Set<Any>>(emptySet())
    val exitPromptOpen = MutableStateFlow(false)
    val appPromptOpen = MutableStateFlow(false)
    val portalAddRunning = AtomicBoolean(false)

    /** Serialises pairing and the portal writes around it. */
    val portalChanges = Mutex()

    internal val portalAdditionsLock = Any()
    internal val portalCheckGeneration = AtomicInteger()
    private val portalCheckRunning = AtomicBoolean(false)

    private val extraEpgGeneration = AtomicInteger()

    @Volatile var homeRefreshGeneration = 0

    /** Whether the landing page was applied in this process (MainActivity sets it on create). */
    @set:JvmName("landingAppliedSet")
    @Volatile var landingApplied = false

    fun setLandingApplied(applied: Boolean) {
        landingApplied = applied
    }

    /** The guide refresh window, kept equal to the setting (`prefs.guideRefreshHours`). */
    @Volatile var guideRefreshMs: Long = PrefsStore.GUIDE_REFRESH_DEFAULT_HOURS * HOUR_MS
        private set

    /** Whether this build registers the provider's guide as an extra EPG source. */
    val portalEpgAvailable: Boolean get() = PORTAL_EPG_URL.isNotBlank()

    /** A changed extra-EPG config: overlays rebuild on the next read. */
    fun bumpExtraEpg() {
        extraEpgGeneration.incrementAndGet()
    }

    // ─── Required update ───────────────────────────────────────────────

    /**
     * Checks the manifest for a forced update. A required manifest is kept in prefs so the gate
     * holds offline; a failed fetch falls back to that kept one, or lets the app open.
     */
    fun checkRequiredUpdateOnOpen() {
        if (!updateCheckRunning.compareAndSet(false, true)) return
        appScope.launch {
            try {
                val kept = prefs.requiredManifestJson.first()?.let {
                    runCatching { json.decodeFromString(UpdateManifest.serializer(), it) }.getOrNull()
                }?.takeIf { updates.requires(it) }
                _requiredUpdate.value = when (val fetched = updates.fetch()) {
                    is Outcome.Ok -> {
                        val manifest = fetched.value?.takeIf { updates.requires(it) }
                        prefs.setRequiredManifestJson(
                            manifest?.let { json.encodeToString(UpdateManifest.serializer(), it) },
                        )
                        manifest?.let { RequiredUpdate.Required(it) } ?: RequiredUpdate.None
                    }
                    is Outcome.Err -> kept?.let { RequiredUpdate.Required(it) } ?: RequiredUpdate.None
                }
            } finally {
                updateCheckRunning.set(false)
            }
        }
    }

    // ─── Portal ────────────────────────────────────────────────────────

    /** The portal id the current binding gives [accountKey], or "" when it doesn't own it. */
    suspend fun currentPortalIdFor(accountKey: String): String =
        portal.currentNow()?.takeIf { accountKey in it.ownedAccountKeys }?.portalId.orEmpty()

    fun xtreamKeyFor(server: String, username: String): String =
        XtreamAccount(xtream.normalizeServer(server), username, "").key

    suspend fun pairDeviceInfo() = PairDeviceInfo(
        deviceId = accounts.deviceId(),
        model = deviceModel,
        appVersion = BuildConfig.VERSION_NAME,
    )

    /** Setup's Xtream sign-in: verified against the panel, then saved under the typed [name]. */
    suspend fun login(server: String, username: String, password: String, name: String): XtreamAccount =
        xtream.login(server, username, password, name)

    /** Setup's direct Emby sign-in: verified (with its certificate decision), then saved. */
    suspend fun loginEmbyDirect(server: String, username: String, password: String, trust: EmbyCertTrust?) =
        emby.loginDirect(server, username, password, trust)

    suspend fun embyConnectAuthenticate(nameOrEmail: String, password: String) =
        emby.connectAuthenticate(nameOrEmail, password)

    // Setup's other sign-ins.

    /** The built-in service: the first of [servers] that signs in with the typed login is saved. */
    suspend fun loginWithBuiltIn(servers: List<String>, username: String, password: String): XtreamAccount =
        xtream.loginFirst(servers, username, password)

    /**
     * After the built-in sign-in: the portal binding is reconciled with the saved accounts, as
     * after the other sign-ins.
     */
    suspend fun autoProvisionPortal() = reconcilePortalBinding()

    /**
     * The provider portal forced on this device, kept as the accounts' provider base (its
     * [portalId] comes with the binding once paired); null clears it, so a fresh pairing code
     * pairs with the portal typed next to it.
     */
    suspend fun saveTvPortal(portalBase: String?, @Suppress("UNUSED_PARAMETER") portalId: String?) {
        accounts.saveProviderBase(portalBase.orEmpty())
    }

    /** Trades the Connect auth for the chosen server's own token (by its access key), then saves. */
    suspend fun loginEmbyConnectExchange(
        auth: com.solrivia.app.data.emby.ConnectAuth,
        accessKey: String,
        address: String,
        trust: EmbyCertTrust?,
    ) = emby.connectExchange(address, accessKey, auth, trust)

    /** A fresh Emby Connect PIN for this device, to be approved at emby.media/pin. */
    suspend fun connectPinCreate(): com.solrivia.app.data.emby.ConnectPin = emby.connectCreatePin()

    /** Polls the PIN until it is confirmed (or fails once it expires), then trades it for the Connect auth. */
    suspend fun connectPinWait(deviceId: String, pin: String): com.solrivia.app.data.emby.ConnectAuth {
        var state = com.solrivia.app.data.emby.ConnectPin(pin = pin, deviceId = deviceId)
        while (!state.isConfirmed) {
            check(!state.isExpired) { "The PIN expired. Start again for a new one." }
            kotlinx.coroutines.delay(CONNECT_PIN_POLL_MS)
            state = emby.connectPinStatus(state)
        }
        return emby.connectPinAuthenticate(state)
    }

    /** Setup's catalog fetch after a sign-in. */
    val library = Library()

    inner class Library {
        /** Fetches and stores every Xtream line's VOD and series catalog; [force] retries a recent failure. */
        suspend fun refresh(force: Boolean = false) {
            for (account in accounts.currentXtreamAccounts()) xtreamCatalog.ensure(account, retryFailed = force)
        }
    }

    suspend fun pairPortal(portalBase: String, code: String, info: PairDeviceInfo): Outcome<PairResponse> =
        provider.pair(portalBase, code, info)

    /** Only the services of [response] this device doesn't hold yet. */
    suspend fun portalAdditionsIn(response: PairResponse): PairResponse =
        PortalAdditionsFinder.onlyAdditions(
            response,
            PortalKeyFunction(this),
            accounts.currentXtreamAccounts().map { it.key }.toSet(),
            accounts.currentCloudTvAccounts(),
            accounts.currentEmby() != null,
        )

    /** Asks the portal, in the background, whether it offers services not yet added here. */
    fun checkPortalAdditionsSoon() {
        if (!portalCheckRunning.compareAndSet(false, true)) return
        appScope.launch {
            try {
                checkPortalAdditions()
            } finally {
                portalCheckRunning.set(false)
            }
        }
    }

    /** The check after pairing: runs now, whatever a poll is doing. */
    suspend fun recheckPortalAdditions() = checkPortalAdditions()

    private suspend fun checkPortalAdditions() {
        val gen = portalCheckGeneration.incrementAndGet()
        val binding = portal.currentNow() ?: return
        val token = binding.effectiveRefreshToken
        if (token.isBlank()) return
        val response = when (val r = provider.refresh(binding.portalBase, token, pairDeviceInfo())) {
            is Outcome.Ok -> r.value
            is Outcome.Err -> {
                if ((r.cause as? PortalHttpException)?.revoked == true) checkRevokedPortal(binding, appScope)
                return
            }
        }
        val found = PortalAdditionsFinder.find(
            response,
            PortalKeyFunction(this),
            accounts.currentXtreamAccounts().map { it.key }.toSet(),
            accounts.currentCloudTvAccounts(),
            accounts.currentEmby() != null,
        )
        val signature = PortalAdditionsFinder.signature(found)
        val offer = if (found.isEmpty() || signature == binding.dismissedAdditions) {
            null
        } else {
            PortalAdditions(binding.fingerprint, PortalAdditionsFinder.names(found), signature)
        }
        synchronized(portalAdditionsLock) {
            if (portalCheckGeneration.get() == gen) portalAdditions.value = offer
        }
    }

    /** The user said no to [offer]: it stays hidden until the portal offers something else. */
    suspend fun dismissPortalAdditions(offer: PortalAdditions) {
        portal.dismissAdditions(offer.binding, offer.signature)
        synchronized(portalAdditionsLock) {
            if (portalAdditions.value == offer) portalAdditions.value = null
        }
    }

    suspend fun removeRevokedPortal(binding: PortalBinding) {
        checkRevokedPortal(binding, appScope)
    }

    /** Drops the portal binding once none of the accounts it owns is signed in any more. */
    suspend fun reconcilePortalBinding() {
        val binding = portal.currentNow() ?: return
        if (binding.ownedAccountKeys.isEmpty()) return
        val emby = accounts.currentEmby()
        val present = accounts.currentXtreamAccounts().map { it.key } +
            accounts.currentCloudTvAccounts().map { it.key } +
            listOfNotNull(emby?.let { PortalBinding.embyKey(it.userId) })
        if (binding.ownedAccountKeys.none { it in present }) {
            portal.clear()
            synchronized(portalAdditionsLock) {
                portalCheckGeneration.incrementAndGet()
                portalAdditions.value = null
            }
        }
    }

    /** Removes an Xtream line with everything stored under its key (as Settings' sign-out does). */
    private suspend fun purgeXtream(account: XtreamAccount) {
        accounts.removeXtream(account.key)
        resume.removeWhere(account.resumeKeyPrefixes())
        favorites.removeForAccount(account.key)
        recentChannels.removeForAccount(account.key)
        viewHistory.removeForAccount(account.key)
        parental.removeForAccount(account.key)
        categoryNames.removeForAccount(account.key)
        extraEpgStore.forget(account.key)
        engineOverrides.forget(account.key)
        xtreamCatalog.forget(account.key)
        liveChannels.forget(account.key)
        xtreamGuides.forget(account.key)
        resolverBlobs.remove(account.key)
        forgetXtreamSource(account.key)
    }

    /** Takes a portal-owned Xtream or CloudTV account off this device, with its local data. */
    suspend fun purgePortalOwnedAccount(accountKey: String) {
        accounts.findXtream(accountKey)?.let { return purgeXtream(it) }
        val cloudTv = accounts.findCloudTv(accountKey) ?: return
        cloudTvChanges.remove(cloudTv)
        parental.removeForAccount(accountKey)
        categoryNames.removeForAccount(accountKey)
    }

    /** Every account off this device, then the portal binding they leave without owner. */
    suspend fun signOutEverywhereOutcome() {
        for (x in accounts.currentXtreamAccounts()) purgeXtream(x)
        val ids = accounts.currentCloudTvAccounts().map { it.key }
        removeAllCloudTvAccounts()
        for (id in ids) categoryNames.removeForAccount(id)
        for (id in ids) parental.removeForAccount(id)
        accounts.currentEmby()?.let { emby ->
            accounts.saveEmby(null)
            favorites.removeEmbyTitles()
            engineOverrides.forgetVod(emby.key)
        }
        reconcilePortalBinding()
    }

    // ─── History ───────────────────────────────────────────────────────

    /** Clears the recent channels: all of them, or one account's. */
    suspend fun clearChannelHistory(accountKey: String? = null) = recentChannels.clear(accountKey)

    suspend fun clearChannelHistoryOutcome() = clearChannelHistory()

    /** Clears "Recently viewed", stamped so synced copies are cleared too. */
    suspend fun clearWatchHistory() = viewHistory.clear(syncClock.now())

    suspend fun clearWatchHistoryOutcome() = clearWatchHistory()

    // ─── Reminders ─────────────────────────────────────────────────────

    suspend fun navigateOpenEpgReminder(tune: ReminderTune, nav: NavHostController): Boolean =
        openReminderIfLive(this, tune, nav)

    suspend fun showEpgReminderTuneFailure(context: Context, tune: ReminderTune) =
        consumeReminderWithToast(this, tune, context)

    init {
        appScope.launch { accounts.xtreamAccounts.collect(PanelHostsCollector(this@AppGraph, this)) }
        appScope.launch { accounts.emby.collect(EmbyTrustCollector(this@AppGraph)) }
        appScope.launch { prefs.guideRefreshHours.collect { guideRefreshMs = it * HOUR_MS } }
        // No boot receiver: the reminder and DVR alarms are re-armed each time the process starts.
        appScope.launch {
            runCatching { epgReminders.refresh() }
            runCatching { dvrScheduler.refresh() }
        }
        syncOnChanges()
        // A restored activity doesn't ask; the gate must still open.
        checkRequiredUpdateOnOpen()
    }

    /**
     * Cloud sync: once the stores and the binding have been read, then a few seconds
     * after each local change or a new pairing. SyncClient skips the cycle without a binding that
     * offers sync.
     */
    @OptIn(FlowPreview::class)
    private fun syncOnChanges() {
        appScope.launch {
            merge(
                resume.entries.distinctUntilChanged(),
                favorites.channels.distinctUntilChanged(),
                favorites.titles.distinctUntilChanged(),
                recentChannels.channels.distinctUntilChanged(),
                epgReminders.states.distinctUntilChanged(),
                portal.current.map { it?.fingerprint }.distinctUntilChanged(),
            ).debounce(SYNC_DEBOUNCE_MS).collect { sync.sync() }
        }
    }

    private companion object {
        const val KEY_SYNC_OFFSET = "sync_clock_offset_ms"
        const val KEY_SIGN_IN_PREFIX = "builtin_signin|"
        const val HOUR_MS = 3_600_000L
        const val CATALOG_CACHE_BYTES = 32L * 1024 * 1024

        /** How CloudTV's device list names an Android TV box. */
        const val CLOUDTV_DEVICE_TYPE = "_androidtv"
        const val SYNC_DEBOUNCE_MS = 3_000L
        const val CONNECT_PIN_POLL_MS = 3_000L

        /** The provider guide feed of this build (as Settings' hasPortalEpg names it). */
        const val PORTAL_EPG_URL = "https://portal.example"
    }
}
