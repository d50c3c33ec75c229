package com.solrivia.app.ui.library

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.catalog.db.LibraryQuery
import com.solrivia.app.data.catalog.db.SeriesEntity
import com.solrivia.app.data.catalog.db.VodEntity
import com.solrivia.app.data.catalog.db.XtreamCatalogRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Xtream (VOD / series) library backend: category rail, genre options and the paged,
 * filtered catalog of one Xtream account.
 */
class XtreamLibrarySource(
    private val repo: XtreamCatalogRepository,
    private val acc: XtreamAccount,
    /** true → VOD tables; false → series tables. */
    val isVod: Boolean,
) {
    val kind: String = if (isVod) "VOD" else "SERIES"

    /** True once a local catalog of this kind exists for the account. */
    suspend fun isIngested(): Boolean = outcomeOf { repo.hasCatalog(acc.key, kind) }.getOrNull() == true

    /**
     * Ensure the catalog is local; [retryFailed] is passed through to the repository.
     * [Load.Failed] is reported only when no catalog became available, carrying the
     * error message (or a generic one).
     */
    suspend fun load(retryFailed: Boolean = false): Load {
        // Requests exactly one kind: VOD tables when isVod, series tables otherwise. Any exception
        // becomes an Err instead of propagating.
        val ran = outcomeOf { repo.ensure(acc, isVod, !isVod, retryFailed) }
        // Checked after ensure regardless of its outcome, so a catalog from an earlier ingest
        // still gives Ready even when this ensure failed.
        if (isIngested()) return Load.Ready
        // An Ok result can still carry an errorMsg. A null message from either branch falls back
        // to the generic text.
        val message = when (ran) {
            is Outcome.Err -> ran.message
            is Outcome.Ok -> ran.value.errorMsg
        } ?: "Couldn't load the catalog"
        return Load.Failed(message)
    }

    /** Rail categories from the repository. */
    suspend fun rail(): List<RailEntry> = repo.categories(acc, kind).map { RailEntry(it.categoryId, it.name) }

    /** Rail categories observed from the local category table. */
    fun railFlow(): Flow<List<RailEntry>> =
        repo.dao.categoriesFlow(acc.key, kind).map { rows -> rows.map { RailEntry(it.categoryId, it.name) } }

    /** Makes sure the repository has loaded the categories of this kind. */
    suspend fun ensureRail() {
        // Called only for its loading side effect; the returned list is discarded.
        repo.categories(acc, kind)
    }

    /** Observed genre options for a category; VODs have none (→ empty). */
    fun genresFlow(categoryId: String?): Flow<List<String>> =
        if (isVod) flowOf(emptyList()) else repo.dao.seriesGenreStringsFlow(acc.key, categoryId).map { genreOptions(it) }

    /**
     * Distinct genres for a category. Series genres live joined on individual rows —
     * split per item (trim, drop blanks) for the picker. VODs have none (→ empty).
     */
    suspend fun genres(categoryId: String?): List<String> {
        if (isVod) return emptyList()
        // A failing DAO read is treated as having no genres.
        val joined = outcomeOf { repo.dao.seriesGenreStrings(acc.key, categoryId) }.getOrNull() ?: emptyList()
        // Example: ["Drama, Action", "action/Comedy"] gives [Action, action, Comedy, Drama].
        // distinct is case-sensitive, so differently cased duplicates both remain.
        return genreOptions(joined)
    }

    fun query(categoryId: String?, filter: LibraryFilter, yearCap: Int): LibraryQuery = LibraryQuery(
        accountKey = acc.key,
        categoryId = categoryId,
        year = filter.year,
        minRating = filter.minRating,
        genre = if (isVod) null else filter.genre,
        sort = when (filter.sortBy) {
            LibrarySort.NAME -> LibraryQuery.Sort.NAME
            LibrarySort.DATE_ADDED -> LibraryQuery.Sort.DATE_ADDED
            // Both sorts map onto the year column; there is no separate premiere-date ordering.
            LibrarySort.YEAR, LibrarySort.PREMIERE_DATE -> LibraryQuery.Sort.YEAR
            LibrarySort.RATING -> LibraryQuery.Sort.RATING
        },
        descending = filter.sortDescending,
        yearCap = yearCap,
    )

    /** The filtered, paged catalog stream for a query. */
    fun pager(q: LibraryQuery): Flow<PagingData<ContentItem>> =
        if (isVod) {
            // The factory must build a fresh PagingSource on each call, because Paging requests a
            // new one after every invalidation.
            Pager(PAGING_CONFIG, pagingSourceFactory = { repo.dao.libraryVod(q) })
                .flow.map { pd -> pd.map { it.toContentItem() } }
        } else {
            Pager(PAGING_CONFIG, pagingSourceFactory = { repo.dao.librarySeries(q) })
                .flow.map { pd -> pd.map { it.toContentItem() } }
        }

    sealed interface Load {
        data class Failed(val message: String) : Load
        data object Ready : Load
    }

    companion object {
        /**
         * The next 60-item page loads once the list is within 30 items of its loaded end. Without
         * placeholders, the item count grows as pages arrive.
         */
        val PAGING_CONFIG = PagingConfig(pageSize = 60, prefetchDistance = 30, enablePlaceholders = false)

        /** Rail selection survives only while its category still exists in [rail]. */
        internal fun keptSelection(selected: String?, rail: List<RailEntry>): String? =
            selected?.takeIf { id -> rail.any { it.id == id } }

        /**
         * Split the joined genre strings into one distinct option list, sorted
         * case-insensitively.
         */
        internal fun genreOptions(genreStrings: List<String>): List<String> =
            genreStrings.asSequence()
                .flatMap { splitGenres(it) }
                .distinct()
                .sortedBy { it.lowercase() }
                .toList()

        /** Split one comma/slash/pipe-joined genre column into trimmed, non-blank values. */
        internal fun splitGenres(genre: String): List<String> =
            genre.split(',', '/', '|').map { it.trim() }.filter { it.isNotBlank() }

        /**
         * A blank icon becomes a null poster. Only VOD items carry a container extension.
         */
        internal fun VodEntity.toContentItem(): ContentItem = ContentItem(
            source = SourceKind.XTREAM_VOD,
            id = streamId.toString(),
            title = name,
            imageUrl = icon.takeIf { it.isNotBlank() },
            containerExt = containerExt,
            sourceAccountId = accountKey,
        )

        internal fun SeriesEntity.toContentItem(): ContentItem = ContentItem(
            source = SourceKind.XTREAM_SERIES,
            id = seriesId.toString(),
            title = name,
            imageUrl = cover.takeIf { it.isNotBlank() },
            sourceAccountId = accountKey,
        )
    }
}
