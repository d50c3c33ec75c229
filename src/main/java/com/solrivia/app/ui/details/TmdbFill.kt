package com.solrivia.app.ui.details

import com.solrivia.app.data.meta.MetaClient
import com.solrivia.app.data.meta.MetaKind
import com.solrivia.app.data.meta.TmdbMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.solrivia.app.data.meta.TitleDetails
import com.solrivia.app.data.meta.CastMember as Cast

/**
 * Fills in missing metadata from [MetaClient].
 *
 * [start] cancels any lookup still running, then, only when [needed] is true
 * and there is a [title] or [tmdbId] to search by, looks the title up on the
 * given scope and passes the result to [onFound]. A null result or a failed
 * lookup is silently ignored.
 */
class TmdbFill(
    private val meta: MetaClient,
    private val scope: CoroutineScope,
) {
    private var job: Job? = null

    fun start(
        kind: MetaKind,
        tmdbId: Long?,
        title: String,
        yearHint: Int?,
        needed: Boolean,
        onFound: (TmdbMeta) -> Unit,
    ) {
        // Cancelling first means an earlier lookup is stopped even when this call launches
        // nothing.
        job?.cancel()
        if (!needed) return
        if (title.isBlank() && tmdbId == null) return
        job = scope.launch {
            // runCatching also catches CancellationException, so a cancelled lookup becomes null
            // and returns without calling onFound.
            val result = runCatching {
                meta.lookup(kind, tmdbId = tmdbId, rawTitle = title, yearHint = yearHint)
            }.getOrNull() ?: return@launch
            onFound(result)
        }
    }
}

/**
 * Shared helpers for showing a title's metadata once it has been filled in from TMDB:
 *
 *  - **meta line**: year · runtime · genres · extra · rating, in that order, blank parts dropped
 *  - **cast mapping** between the two CastMember shapes (UI: role/imageUrl, metadata: character/photoUrl)
 *  - **series credits**: the provider's directors/creators, else the filled-in ones
 */

/** The subtitle line shown under a title. [extra] is screen-specific (season count, source…)
 *  and placed right before the rating. At most two genres are shown. */
fun metaLine(d: TitleDetails, extra: String? = null): String = listOf(
    d.year.takeIf { it.isNotBlank() },
    d.runtime.takeIf { it.isNotBlank() },
    d.genres.take(2).joinToString(" / ").takeIf { it.isNotBlank() },
    extra?.takeIf { it.isNotBlank() },
    d.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
).filterNotNull().joinToString("  ·  ")

/** UI shape (role/imageUrl) <-> metadata shape (character/photoUrl). A missing role becomes "". */
fun List<CastMember>.toMetaCast(): List<Cast> = map { Cast(it.name, it.role ?: "", it.imageUrl) }

/** At most 20 members; a blank character becomes no role. */
fun List<Cast>.toUiCast(): List<CastMember> =
    take(20).map { CastMember(it.name, it.character.ifBlank { null }, it.photoUrl) }

/**
 * Decides the HTTP headers an image needs, given where it came from. A TMDB image is served by a
 * public CDN, so the provider headers are not forwarded to it; provider art keeps them. Without a
 * URL no headers are sent.
 */
fun imageHeadersFor(url: String?, headers: Map<String, String>): Map<String, String> =
    if (headers.isEmpty() || url == null || url.startsWith("https://image.tmdb.org/", ignoreCase = true)) emptyMap()
    else headers

/**
 * Who's shown in a series' credits row: the provider's directors and creators when non-empty,
 * else the ones filled in from TMDB.
 */
fun seriesCredits(
    directors: List<String>,
    creators: List<String>,
    filled: TitleDetails,
): Pair<List<String>, List<String>> =
    (directors.ifEmpty { filled.directors }) to (creators.ifEmpty { filled.creators })
