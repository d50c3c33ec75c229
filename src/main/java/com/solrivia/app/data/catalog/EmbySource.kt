/*
 * Turns the linked Emby account's items into catalog rows and playback requests. rows() fetches
 * next-up, latest movies and latest series from the client, maps each item through toContentItem,
 * and keeps only the non-empty rows, in that fixed order. playback() later turns a mapped movie or
 * episode back into a VOD request, using the id, resume position and series id that the mapping
 * stored. Each method looks up the account again on every call.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.data.accounts.key
import com.solrivia.app.data.emby.EmbyClient
import com.solrivia.app.data.emby.EmbyItem
import com.solrivia.app.playback.engine.VodEngineKeys

/**
 * Catalog source backed by the linked Emby account. Items and playback resolve to null when no Emby
 * account is linked ([configured] false), so the source then contributes no rows.
 */
class EmbySource(private val emby: EmbyClient) : MediaSource {
    /**
     * A lambda, so each check asks the client again and sees a later link or unlink.
     */
    override val configured: suspend () -> Boolean = { emby.account() != null }

    /**
     * Example conversions: 600,000,000 runtime ticks gives 60,000 ms, a zero position gives no
     * resume point, and playedPercentage 50.0 becomes a progress fraction of 0.5.
     */
    suspend fun toContentItem(item: EmbyItem): ContentItem? {
        val account = emby.account() ?: return null
        // Unrecognised types fall back to EMBY_MOVIE, so playback() treats them as playable VOD.
        val source = when (item.type) {
            "Movie" -> SourceKind.EMBY_MOVIE
            "Episode" -> SourceKind.EMBY_EPISODE
            "Series" -> SourceKind.EMBY_SERIES
            "BoxSet" -> SourceKind.EMBY_COLLECTION
            else -> SourceKind.EMBY_MOVIE
        }
        val subtitle = when (source) {
            // "Foo" with season 2 and episode 5 gives "Foo S2:E5". With no series name, trim
            // leaves "S2:E5", and with neither part the subtitle is null.
            SourceKind.EMBY_EPISODE -> buildString {
                append(item.seriesName ?: "")
                val s = item.parentIndexNumber; val e = item.indexNumber
                if (s != null && e != null) append(" S$s:E$e")
            }.trim().ifBlank { null }
            SourceKind.EMBY_MOVIE -> item.year?.toString()
            else -> null
        }
        // Emby ticks are 100 ns units; divide by 10,000 for milliseconds.
        return ContentItem(
            source = source,
            id = item.id,
            title = item.name,
            subtitle = subtitle,
            imageUrl = emby.imageUrl(account, item),
            durationMs = item.runTimeTicks?.let { it / 10_000 },
            resumeMs = item.userData?.positionTicks?.takeIf { it > 0 }?.let { it / 10_000 },
            progressPercent = item.userData?.playedPercentage?.let { (it / 100.0).toFloat() },
            seriesId = item.seriesId,
        )
    }

    override suspend fun rows(): List<ContentRow> {
        val out = mutableListOf<ContentRow>()
        // mapNotNull drops items that map to null, so all rows come out empty when no account is
        // linked.
        val next = emby.nextUp().mapNotNull { toContentItem(it) }
        if (next.isNotEmpty()) out += ContentRow("Next up", next, "emby:nextup")
        emby.latestMovies().mapNotNull { toContentItem(it) }.let { if (it.isNotEmpty()) out += ContentRow("Recently added movies (Emby)", it, "emby:latest") }
        emby.latestSeries().mapNotNull { toContentItem(it) }.let { if (it.isNotEmpty()) out += ContentRow("Recently added TV (Emby)", it, "emby:latestseries") }
        return out
    }

    override suspend fun playback(item: ContentItem): PlaybackItem? {
        val account = emby.account() ?: return null
        return when (item.source) {
            // Only movies and episodes are playable. A missing resume point starts playback at 0.
            SourceKind.EMBY_MOVIE, SourceKind.EMBY_EPISODE -> PlaybackItem(
                url = emby.streamUrl(account, item.id),
                title = item.title,
                kind = PlaybackKind.VOD,
                startPositionMs = item.resumeMs ?: 0,
                imageUrl = item.imageUrl,
                durationMs = item.durationMs,
                embyItemId = item.id,
                engineKey = VodEngineKeys.emby(account.key, item.id, item.seriesId),
            )
            else -> null
        }
    }
}
