package com.solrivia.app.ui.details

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.accounts.key
import androidx.navigation.NavController
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.emby.EmbyImages
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.data.meta.MetaKind
import com.solrivia.app.data.meta.TitleCleaner
import com.solrivia.app.data.meta.TitleDetails
import com.solrivia.app.data.meta.TmdbMeta
import com.solrivia.app.playback.VodEngineRequest
import com.solrivia.app.playback.engine.VodEngineKey
import com.solrivia.app.playback.engine.VodEngineKeys
import com.solrivia.app.ui.common.WatchProgress
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Powers [MovieDetailsScreen] for one Xtream or Emby movie ([item], handed over through
 * PlaybackGateway.pendingDetail). [reload] reads the source's details (Xtream `get_vod_info`, the
 * Emby item), then fills what the source lacks from TMDB, like [SeriesViewModel] does for shows.
 */
class MovieDetailsViewModel(
    private val graph: AppGraph,
    private val item: ContentItem,
) : ViewModel() {

    var title by mutableStateOf(item.title); private set
    /** Where the movie comes from: the Xtream account's name, or "Emby". */
    var source by mutableStateOf(""); private set
    var mediaLine by mutableStateOf<String?>(null); private set
    /** Year · runtime · genres · rating. */
    var meta by mutableStateOf(""); private set
    var plot by mutableStateOf(""); private set
    var poster by mutableStateOf(item.imageUrl); private set
    var backdrops by mutableStateOf<List<String>>(emptyList()); private set
    var imageHeaders by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var cast by mutableStateOf<List<CastMember>>(emptyList()); private set
    var directors by mutableStateOf<List<String>>(emptyList()); private set
    /** Share of the movie already watched, with its label; both null when nothing is saved. */
    var watchedFraction by mutableStateOf<Float?>(null); private set
    var watchedLabel by mutableStateOf<String?>(null); private set
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null)
    /** The title's trailer: a YouTube id or link, or another URL; null when it has none. */
    var trailer by mutableStateOf<String?>(null); private set
    /** The per-title engine key; null until the source is known. */
    var engineKey by mutableStateOf<VodEngineKey?>(null); private set

    private var genres: List<String> = emptyList()
    private var year = ""
    private var runtime = ""
    private var rating = ""
    private val tmdb = TmdbFill(graph.meta, viewModelScope)
    private var loadJob: Job? = null

    fun isFavorite(): Flow<Boolean> = graph.favorites.isTitleFavorite(item)

    fun toggleFavorite() { viewModelScope.launch { graph.favorites.toggleTitle(item) } }

    /**
     * What the engine model needs to know before starting: VLC can play an Xtream movie's http
     * stream, and an Emby one only while no pinned TLS trust applies to the account.
     */
    suspend fun engineRequest() = VodEngineRequest(
        vlcAllowed = graph.vlcRuntime.usable &&
            (item.source == SourceKind.XTREAM_VOD || EmbyTls.trustFor(graph.accounts.currentEmby()) == null),
    )

    /**
     * Queues the movie for the player and opens it. Without [useVlcOverride] the item carries no
     * engine key, so the player stays on ExoPlayer with no per-title choice or VLC fallback.
     */
    suspend fun play(nav: NavController, useVlcOverride: Boolean) {
        val p = graph.sources.playbackFor(item) ?: error("This movie can't be played")
        val queued = p.copy(engineKey = if (useVlcOverride) p.engineKey else null, mediaInfo = p.mediaInfo ?: mediaLine)
        graph.playbackGateway.pending = PlaybackRequest(listOf(queued), startIndex = 0)
        nav.navigate("player")
    }

    /**
     * (Re)reads the details; a load still running is cancelled first. The spinner shows only until
     * the first load lands, so a return from the player refreshes the progress bar in place.
     */
    fun reload() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            when (val r = outcomeOf { if (item.source == SourceKind.XTREAM_VOD) loadXtream() else loadEmby() }) {
                is Outcome.Ok -> error = null
                is Outcome.Err -> error = r.message
            }
            loading = false
        }
    }

    private suspend fun loadXtream() {
        val streamId = item.id.toIntOrNull() ?: error("Bad movie id")
        val account = graph.accounts.findXtream(item.sourceAccountId.orEmpty())
            ?: error("TV account not found (signed out?)")
        val info = graph.xtream.vodInfo(account, streamId)
        source = account.displayName
        plot = info.plot
        info.movieImage.ifBlank { null }?.let { poster = it }
        backdrops = xtreamBackdropCandidates(info.backdropPath)
        cast = splitNames(info.cast.ifEmpty { info.actors }).map { CastMember(it) }
        directors = splitNames(info.director)
        genres = splitNames(listOf(info.genre))
        year = TitleCleaner.yearOf(info.releaseDate)?.toString().orEmpty()
        runtime = info.duration
        rating = info.rating
        trailer = info.youtubeTrailer.ifBlank { null }
        mediaLine = mediaInfoLine(MediaInfo.fromXtream(info.video, info.audio), item.title)
        engineKey = VodEngineKeys.xtreamVod(account.key, streamId)
        meta = metaLine(sourceDetails())
        val resumeKey = account.resumeKey("vod", streamId)
        graph.resume.current().firstOrNull { it.key == resumeKey }
            ?.let { showProgress(it.positionMs, it.durationMs) }
        val st = sourceDetails()
        tmdb.start(MetaKind.MOVIE, info.tmdbId, item.title, TitleCleaner.yearOf(info.releaseDate), st.hasGaps) {
            applyTmdb(st, it)
        }
    }

    private suspend fun loadEmby() {
        val account = graph.emby.account() ?: error("No Emby account configured")
        val e = graph.emby.item(item.id)
        title = e.name.ifBlank { item.title }
        source = "Emby"
        plot = e.overview.orEmpty()
        poster = graph.emby.imageUrl(account, e) ?: poster
        imageHeaders = EmbyImages.authHeaders(account.accessToken)
        backdrops = EmbyImages.backdropUrls(account.serverUrl, e)
        cast = embyCast(e.people, { EmbyImages.personImageUrl(account.serverUrl, it) })
        directors = embyDirectors(e.people)
        genres = e.genres.filter { it.isNotBlank() }
        year = e.year?.toString().orEmpty()
        runtime = e.runTimeTicks?.div(10_000)?.let { WatchProgress.clock(it) }.orEmpty()
        trailer = e.remoteTrailers.firstOrNull { it.url.isNotBlank() }?.url
        mediaLine = mediaInfoLine(MediaInfo.fromEmbyItem(e), e.name)
        engineKey = VodEngineKeys.emby(account.key, e.id)
        meta = metaLine(sourceDetails())
        val total = e.runTimeTicks?.div(10_000)
        val position = e.userData?.positionTicks?.div(10_000) ?: 0
        if (total != null) showProgress(position, total)
        val st = sourceDetails()
        tmdb.start(MetaKind.MOVIE, null, e.name, e.year, st.hasGaps) { applyTmdb(st, it) }
    }

    private fun showProgress(positionMs: Long, durationMs: Long) {
        watchedFraction = WatchProgress.fraction(positionMs, durationMs)
        watchedLabel = WatchProgress.label(positionMs, durationMs)
    }

    private fun sourceDetails() = TitleDetails(
        plot = plot, posterUrl = poster.orEmpty(),
        backdropUrl = backdrops.firstOrNull().orEmpty(),
        year = year, runtime = runtime, genres = genres, rating = rating,
        cast = cast.toMetaCast(), directors = directors,
    )

    /** Source values always win; TMDB only fills what is still blank or empty. */
    private fun applyTmdb(src: TitleDetails, m: TmdbMeta) {
        val d = src.fillMissing(m)
        if (plot.isBlank()) plot = d.plot
        if (poster.isNullOrBlank() && d.posterUrl.isNotBlank()) poster = d.posterUrl
        if (backdrops.isEmpty() && d.backdropUrl.isNotBlank()) backdrops = listOf(d.backdropUrl)
        if (cast.isEmpty()) cast = d.cast.toUiCast()
        if (directors.isEmpty()) directors = d.directors
        if (trailer == null) trailer = d.trailerYouTubeId
        meta = metaLine(d)
    }
}
