/*
 * Backs a series detail screen for an Xtream series (source "xc") or an Emby series (any other
 * source). The init block launches load(), which fills the Compose state fields with title
 * metadata, builds one EpisodeRow per episode with a ready PlaybackItem, and seeds per-episode
 * progress. TmdbFill later fills header fields that the source left empty. Progress also arrives
 * after load: Xtream follows the resume store, and both sources refresh through ReturnTrip after
 * the player. Every update passes through applyProgress. play builds a queue from the tapped
 * episode, arms the return-trip guard, stores the request on the playback gateway and then
 * navigates.
 */
package com.solrivia.app.ui.details

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.accounts.key
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.PlaybackItem
import com.solrivia.app.data.catalog.PlaybackKind
import com.solrivia.app.data.catalog.PlaybackRequest
import com.solrivia.app.data.emby.EmbyImages
import com.solrivia.app.data.meta.MetaKind
import com.solrivia.app.data.meta.TitleCleaner
import com.solrivia.app.data.meta.TitleDetails
import com.solrivia.app.data.meta.TmdbMeta
import com.solrivia.app.playback.engine.VodEngineKeys
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.CancellationException

/**
 * source picks the branch in load and refreshProgress: exactly "xc" means Xtream, and every other
 * value is handled as Emby. id must parse as an Int only on the Xtream path.
 */
class SeriesViewModel(
    private val graph: AppGraph,
    private val source: String,
    private val accountKey: String?,
    private val id: String,
) : ViewModel() {

    var name by mutableStateOf("")
    var plot by mutableStateOf("")
    var cover by mutableStateOf<String?>(null)
    var episodes by mutableStateOf<List<EpisodeRow>>(emptyList())
    /**
     * For Emby this map is keyed by episode item id. For Xtream it is keyed by the resume-entry
     * key that matches EpisodeRow.key.
     */
    var progress by mutableStateOf<Map<String, EpisodeProgress>>(emptyMap())
    /**
     * Stays null until load finishes. After that, only SeasonList.defaultSeason or pickSeason sets
     * it.
     */
    var selectedSeason by mutableStateOf<Int?>(null); private set
    var tab by mutableStateOf(SeriesTab.EPISODES)
    var focusPending by mutableStateOf(true)

    /**
     * Both arguments are lambdas, so finalizeJob and refreshProgress are looked up when ReturnTrip
     * invokes them, not when this field is built.
     */
    private val returnTrip = ReturnTrip(
        viewModelScope,
        { graph.playbackGateway.finalizeJob },
        { refreshProgress() },
    )

    /**
     * Once this is true, progress updates stop moving selectedSeason, so a season the user picked
     * is never overridden.
     */
    private var seasonSettled = false

    /**
     * The default season is chosen here only when both episodes and progress are non-empty. For
     * example, an Xtream load with no resume entries leaves this unsettled, and the first
     * non-empty emission from the resume store re-picks the season.
     */
    internal fun applyProgress(p: Map<String, EpisodeProgress>) {
        progress = p
        if (!seasonSettled && episodes.isNotEmpty() && p.isNotEmpty()) {
            selectedSeason = SeasonList.defaultSeason(episodes, p)
            seasonSettled = true
        }
    }

    fun pickSeason(season: Int) {
        seasonSettled = true
        selectedSeason = season
    }

    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var sourceLabel by mutableStateOf("")
    var mediaLine by mutableStateOf<String?>(null)

    var backdrops by mutableStateOf<List<String>>(emptyList())
    var cast by mutableStateOf<List<CastMember>>(emptyList())
    var directors by mutableStateOf<List<String>>(emptyList())
    var creators by mutableStateOf<List<String>>(emptyList())
    var genres by mutableStateOf<List<String>>(emptyList())
    /**
     * Runs its TMDB lookup in viewModelScope. Results come back through the callback passed to
     * tmdb.start in load.
     */
    private val tmdb = TmdbFill(graph.meta, viewModelScope)
    var imageHeaders by mutableStateOf<Map<String, String>>(emptyMap())
    var seriesEngineKey: com.solrivia.app.playback.engine.VodEngineKey? by mutableStateOf(null); private set

    /**
     * Reads name and cover when it is called, so calls made before load completes get the "Series"
     * fallback title and a null cover. id and source are always set.
     */
    private fun favoriteItem() = ContentItem(
        source = if (source == "xc") com.solrivia.app.data.catalog.SourceKind.XTREAM_SERIES
               else com.solrivia.app.data.catalog.SourceKind.EMBY_SERIES,
        id = id, title = name.ifBlank { "Series" },
        imageUrl = cover, sourceAccountId = accountKey,
    )

    /**
     * Evaluated during construction, before load has set name or cover.
     */
    val isFavorite: Flow<Boolean> = graph.favorites.isTitleFavorite(favoriteItem())

    fun toggleFavorite() { viewModelScope.launch { graph.favorites.toggleTitle(favoriteItem()) } }

    /** What the source (and the TMDB fill) gave for the header's meta and credits lines. */
    val details: TitleDetails get() = sourceDetails()

    /**
     * Snapshots the current state. load takes this snapshot before starting TMDB, so later TMDB
     * values are compared against what the source gave.
     */
    private fun sourceDetails() = TitleDetails(
        plot = plot, posterUrl = cover.orEmpty(),
        backdropUrl = backdrops.firstOrNull().orEmpty(),
        genres = genres, cast = cast.toMetaCast(),
        directors = directors, creators = creators,
    )

    /**
     * Each field is replaced only while it is still empty, so values from the source win over
     * TMDB. Directors and creators are always reassigned from the seriesCredits result.
     */
    private fun applyTmdb(src: TitleDetails, m: TmdbMeta) {
        val d = src.fillMissing(m)
        if (plot.isBlank()) plot = d.plot
        if (cover.isNullOrBlank() && d.posterUrl.isNotBlank()) cover = d.posterUrl
        if (backdrops.isEmpty() && d.backdropUrl.isNotBlank()) backdrops = listOf(d.backdropUrl)
        if (cast.isEmpty()) cast = d.cast.toUiCast()
        val (dir, cre) = seriesCredits(directors, creators, d)
        directors = dir; creators = cre
        if (genres.isEmpty()) genres = d.genres
    }

    /**
     * On success the default season is computed even from empty progress. seasonSettled stays
     * false in that case, so the first real progress can still choose a season. loading is cleared
     * on both outcomes.
     */
    init {
        viewModelScope.launch {
            val r = outcomeOf { load() }
            when (r) {
                is Outcome.Ok -> {
                    selectedSeason = SeasonList.defaultSeason(episodes, progress)
                    seasonSettled = progress.isNotEmpty()
                    if (source == "xc") followXtreamProgress()
                }
                is Outcome.Err -> error = r.message
            }
            loading = false
        }
    }

    internal suspend fun load() {
        if (source == "xc") {
            // error throws IllegalStateException with this message, which ends load before any
            // state is written.
            val sid = id.toIntOrNull() ?: error("Bad series id")
            val account = graph.accounts.findXtream(accountKey.orEmpty())
                ?: error("TV account not found (signed out?)")
            val info = graph.xtream.seriesInfo(account, sid)
            name = info.name
            plot = info.plot
            cover = info.cover.ifBlank { null }
            backdrops = xtreamBackdropCandidates(info.backdropPath)
            cast = splitNames(info.cast).map { CastMember(it) }
            directors = splitNames(info.director)
            genres = splitNames(listOf(info.genre))
            sourceLabel = account.displayName
            val st = sourceDetails()
            // The last argument tells TmdbFill whether gaps exist. For Xtream, a series with
            // neither directors nor creators also counts as having gaps.
            tmdb.start(
                MetaKind.TV,
                info.tmdbId,
                info.name,
                TitleCleaner.yearOf(info.releaseDate),
                st.hasCoreGaps || (st.directors.isEmpty() && st.creators.isEmpty()),
            ) { applyTmdb(st, it) }
            seriesEngineKey = com.solrivia.app.playback.engine.VodEngineKey(
                scope = account.key, item = "ser:$sid")
            // Prefers the lowest season above 0 and falls back to the lowest key. For example,
            // keys {0, 1, 3} give 1, and keys {0} alone give 0.
            val realKey = info.episodesBySeason.keys.filter { it > 0 }.minOrNull()
                ?: info.episodesBySeason.keys.minOrNull()
            // The first episode of that season supplies the header's media line.
            val sampleEp = realKey?.let { info.episodesBySeason[it]?.firstOrNull() }
            mediaLine = mediaInfoLine(sampleEp?.let { MediaInfo.fromXtream(it.video, it.audio) }, info.name)
            val rows = info.episodesBySeason.flatMap { (season, eps) ->
                eps.map { ep ->
                    val epMsSync = ep.durationSecs.takeIf { it > 0 }?.times(1000L)
                    val epLineSync = mediaInfoLine(MediaInfo.fromXtream(ep.video, ep.audio))
                    EpisodeRow(
                        season = season,
                        episode = ep.episodeNum,
                        title = ep.title,
                        playback = 
                            PlaybackItem(
                                url = graph.xtream.episodeUrl(account, ep.id, ep.containerExtension),
                                title = "${info.name} S$season:E${ep.episodeNum}",
                                kind = PlaybackKind.VOD,
                                imageUrl = ep.imageUrl.takeUnless { it.isBlank() },
                                xtreamResumeKey = account.resumeKey("ep", ep.id),
                                containerExt = ep.containerExtension,
                                engineKey = VodEngineKeys.xtreamEpisode(account.key, ep.id, sid),
                                mediaInfo = epLineSync,
                            ),
                        thumbUrl = xtreamEpisodeThumb(ep.imageUrl, info.cover),
                        overview = ep.plot,
                        durationMs = epMsSync,
                        mediaLine = epLineSync,
                        airDate = ep.airDates.firstNotNullOfOrNull { SeasonList.airDateLabel(it) },
                    )
                }
            }
            // episodes must be assigned before xtreamProgress runs, because xtreamProgress keeps
            // only entries whose key matches a row.
            episodes = rows
            // If reading resume entries fails, progress starts empty. Cancellation is rethrown so
            // the coroutine still stops.
            progress = runCatching { xtreamProgress(graph.resume.current()) }
                .getOrElse { if (it is CancellationException) throw it; emptyMap() }
        } else {
            val account = graph.emby.account() ?: error("No Emby account configured")
            val item = graph.emby.item(id)
            name = item.name
            plot = item.overview ?: ""
            cover = graph.emby.imageUrl(account, item)
            // Image requests for Emby artwork need these headers, built from the account's access
            // token.
            imageHeaders = EmbyImages.authHeaders(account.accessToken)
            backdrops = EmbyImages.backdropUrls(account.serverUrl, item)
            cast = embyCast(item.people, { EmbyImages.personImageUrl(account.serverUrl, it) })
            directors = embyDirectors(item.people)
            genres = item.genres.filter { it.isNotBlank() }
            sourceLabel = "Emby"
            val st = sourceDetails()
            // No TMDB id is available from Emby, so the lookup relies on the name and year.
            tmdb.start(MetaKind.TV, null, item.name, item.year, st.hasCoreGaps) { applyTmdb(st, it) }
            seriesEngineKey = com.solrivia.app.playback.engine.VodEngineKey(
                scope = account.key, item = "emby:$id")
            val eps = graph.emby.episodes(id)
            // Prefers an episode from a season above 0, otherwise the first episode. With no
            // episodes, mediaLine becomes null.
            mediaLine = (eps.firstOrNull { (it.parentIndexNumber ?: 0) > 0 } ?: eps.firstOrNull())?.let { lineOf(it) }
            // embyProgress reads only the fetched items, so it can run before episodes is
            // assigned.
            progress = embyProgress(eps)
            episodes = eps.map { e ->
                val epLineSync = lineOf(e)
                // An episode without a season number gets season -1 here, while its playback title
                // shows S0.
                EpisodeRow(
                season = e.parentIndexNumber ?: -1,
                episode = e.indexNumber ?: 0,
                title = e.name,
                playback = 
                    PlaybackItem(
                        url = graph.emby.streamUrl(account, e.id),
                        title = "${item.name} S${e.parentIndexNumber ?: 0}:E${e.indexNumber ?: 0}",
                        kind = PlaybackKind.VOD,
                        startPositionMs = e.userData.resumeMs(),
                        durationMs = e.runTimeTicks?.div(10_000),
                        embyItemId = e.id,
                        engineKey = VodEngineKeys.emby(account.key, e.id, id),
                        mediaInfo = epLineSync,
                    ),
                thumbUrl = EmbyImages.episodeThumbUrl(account.serverUrl, e),
                overview = e.overview ?: "",
                durationMs = (e.runTimeTicks?.div(10_000)),
                mediaLine = epLineSync,
                airDate = SeasonList.airDateLabel(e.premiereDate),
            )
            }
        }
    }

    private fun lineOf(e: com.solrivia.app.data.emby.EmbyItem) = mediaInfoLine(MediaInfo.fromEmbyItem(e))

    /**
     * Returns 0 when userData is null or the position is not above 0.
     */
    private fun com.solrivia.app.data.emby.EmbyUserData?.resumeMs(): Long =
        this?.positionTicks?.takeIf { it > 0 }?.div(10_000) ?: 0

    /**
     * An episode without userData gets position 0 and played = false. A missing runtime gives a
     * null duration.
     */
    private fun embyProgress(eps: List<com.solrivia.app.data.emby.EmbyItem>): Map<String, EpisodeProgress> =
        eps.associate { e ->
            e.id to EpisodeProgress(
                positionMs = (e.userData?.positionTicks ?: 0) / 10_000,
                durationMs = e.runTimeTicks?.div(10_000),
                played = e.userData?.played == true,
            )
        }

    /**
     * Drops resume entries that belong to other titles. A duration of 0 or less becomes null. If
     * keys repeat, associate keeps the last entry.
     */
    internal fun xtreamProgress(entries: List<com.solrivia.app.data.resume.ResumeEntry>): Map<String, EpisodeProgress> {
        val episodeKeys = episodes.mapTo(HashSet()) { it.key }
        return entries
            .filter { it.key in episodeKeys }
            .associate {
                it.key to EpisodeProgress(it.positionMs, it.durationMs?.takeIf { d -> d > 0 })
            }
    }

    // Resume entries for Xtream are stored locally and can land after the detail has
    // loaded, so keep following the store to update progress as they arrive.
    private fun followXtreamProgress() {
        // The collection runs until viewModelScope is cancelled, and each emission replaces the
        // whole progress map.
        viewModelScope.launch {
            graph.resume.entries.collect { applyProgress(xtreamProgress(it)) }
        }
    }

    /**
     * focusPending is raised only when returnTrip.onEnter reports true.
     */
    fun onEnter() { if (returnTrip.onEnter()) focusPending = true }

    /**
     * Emby fetches the episodes again to get fresh user data, while Xtream reads the current
     * resume entries. Failures other than cancellation leave progress unchanged.
     */
    private suspend fun refreshProgress() {
        if (source == "xc") {
            runCatching { graph.resume.current() }
                .onSuccess { applyProgress(xtreamProgress(it)) }
                .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
        } else {
            runCatching { graph.emby.episodes(id) }
                .onSuccess { applyProgress(embyProgress(it)) }
                .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
        }
    }

    /** Waits for the return-trip progress refresh to settle. */
    suspend fun awaitProgress() { returnTrip.await() }

    /** Hands the player the queue starting at the tapped episode. Only the tapped Emby item
     *  keeps its resume position; the following Xtream items start from the beginning. */
    fun play(row: EpisodeRow, nav: NavController) {
        // Example: tapping the third Emby episode with 600 000 ms saved gives index 0 a start of
        // 600 000 ms and every later item 0. If no progress entry exists, index 0 also starts at
        // 0.
        val queue = SeasonList.playQueue(episodes, row).mapIndexed { i, item ->
            when {
                // Emby start positions come from the progress map, which return trips refresh, not
                // from the startPositionMs captured at load. Only the first queue item resumes; later Emby
                // items get 0, so an episode at 600 000 ms starts from the beginning when reached
                // as next-up.
                item.embyItemId != null -> item.copy(startPositionMs = if (i == 0) progress[item.embyItemId]?.positionMs ?: 0 else 0)
                // Later Xtream items also set ignoreStoredResume, so stored resume entries cannot
                // override the 0 start. The first Xtream item is left untouched and resumes
                // through its resumeKey.
                i > 0 -> item.copy(startPositionMs = 0, ignoreStoredResume = true)
                else -> item
            }
        }
        // Arm the return-trip guard just before leaving the screen.
        returnTrip.arm()
        // The player reads this pending request. It must be set before navigate so the request is
        // already there when the player starts.
        graph.playbackGateway.pending = PlaybackRequest(queue, startIndex = 0)
        nav.navigate("player")
    }
}
