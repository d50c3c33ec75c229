/*
 * Room DAO over the catalog tables: vod, series, sync, categories, live_sync and live_channels,
 * with almost every query scoped by accountKey. Fixed @Query methods cover existence checks,
 * counts, deletes, plain inserts and REPLACE upserts. The public latest* wrappers choose between
 * an unfiltered query and a NOT IN query, depending on whether the hidden list is empty. Library
 * grid and search SQL is assembled in the companion as text with bound arguments and passed to the
 * @RawQuery methods. The paged variants name their observed entity, so their PagingSource is
 * invalidated when that table changes.
 */
package com.solrivia.app.data.catalog.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.flow.Flow

/**
 * An abstract class rather than an interface, so it can hold the concrete open delete chains, the
 * hidden-list wrappers and the companion query builders next to the generated queries.
 */
@Dao
abstract class CatalogDao {

    /**
     * EXISTS yields 0 or 1, which Room maps to Boolean, and it stops at the first matching row
     * instead of counting them all.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM vod WHERE accountKey = :accountKey)")
    abstract suspend fun hasVod(accountKey: String): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM series WHERE accountKey = :accountKey)")
    abstract suspend fun hasSeries(accountKey: String): Boolean

    @Query("SELECT * FROM sync WHERE accountKey = :accountKey")
    abstract suspend fun syncRows(accountKey: String): List<CatalogSyncEntity>

    /**
     * REPLACE deletes any row with the same key and inserts this one whole, so every column comes
     * from row, including categoriesAt, which markCategoriesSynced otherwise maintains on its own.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putSync(row: CatalogSyncEntity)

    @Query("DELETE FROM vod WHERE accountKey = :accountKey")
    abstract suspend fun deleteVod(accountKey: String)

    /**
     * Default conflict strategy aborts on a duplicate key, so the account's rows are expected to
     * be cleared with deleteVod before this plain insert.
     */
    @Insert
    abstract suspend fun insertVod(rows: List<VodEntity>)

    @Query("DELETE FROM series WHERE accountKey = :accountKey")
    abstract suspend fun deleteSeries(accountKey: String)

    @Insert
    abstract suspend fun insertSeries(rows: List<SeriesEntity>)

    @Query("DELETE FROM sync WHERE accountKey = :accountKey")
    abstract suspend fun deleteSync(accountKey: String)

    @Query("DELETE FROM categories WHERE accountKey = :accountKey AND kind = :kind")
    abstract suspend fun deleteCategories(accountKey: String, kind: String)

    @Insert
    abstract suspend fun insertCategories(rows: List<CategoryEntity>)

    @Query("DELETE FROM categories WHERE accountKey = :accountKey")
    abstract suspend fun deleteAccountCategories(accountKey: String)

    /** Stamps the kind's categoriesAt watermark, creating its sync row when there is none yet. */
    @Query(
        "INSERT INTO sync (accountKey, kind, fetchedAt, lastAttemptAt, ok, errorMsg, itemCount, categoriesAt) " +
            "VALUES (:accountKey, :kind, 0, 0, 0, NULL, 0, :at) " +
            "ON CONFLICT(accountKey, kind) DO UPDATE SET categoriesAt = excluded.categoriesAt",
    )
    /**
     * The zero and NULL values fill a row only on first insert. On a conflict on (accountKey,
     * kind), only categoriesAt changes and fetchedAt, ok, itemCount and the rest keep their stored
     * values. This requires a unique key on those two columns.
     */
    abstract suspend fun markCategoriesSynced(accountKey: String, kind: String, at: Long)

    /** Drops the account's VOD rows whose streamId is not in [keep]. */
    @Query("DELETE FROM vod WHERE accountKey = :accountKey AND streamId NOT IN (:keep)")
    abstract suspend fun deleteVodMissing(accountKey: String, keep: List<Int>)

    /** Drops the account's series rows whose seriesId is not in [keep]. */
    @Query("DELETE FROM series WHERE accountKey = :accountKey AND seriesId NOT IN (:keep)")
    abstract suspend fun deleteSeriesMissing(accountKey: String, keep: List<Int>)

    /** REPLACE, so a row already stored under the same key takes the new values. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertVod(rows: List<VodEntity>)

    /**
     * Same REPLACE behaviour as upsertVod: a conflicting row is deleted and reinserted rather than
     * updated in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertSeries(rows: List<SeriesEntity>)

    /**
     * Six separate DELETE statements, one per table, each filtered by accountKey; the live tables
     * are included here but the guide tables are not.
     */
    open suspend fun deleteAccount(accountKey: String) {
        deleteVod(accountKey)
        deleteSeries(accountKey)
        deleteSync(accountKey)
        deleteAccountCategories(accountKey)
        deleteLiveChannels(accountKey)
        deleteLiveSync(accountKey)
    }

    @Query("DELETE FROM vod")
    abstract suspend fun deleteAllVod()

    @Query("DELETE FROM series")
    abstract suspend fun deleteAllSeries()

    @Query("DELETE FROM sync")
    abstract suspend fun deleteAllSync()

    @Query("DELETE FROM categories")
    abstract suspend fun deleteAllCategories()

    /**
     * Empties only the vod, series, sync and categories tables for every account; the live tables
     * are left as they are.
     */
    open suspend fun deleteAll() {
        deleteAllVod()
        deleteAllSeries()
        deleteAllSync()
        deleteAllCategories()
    }

    /**
     * Only id and name are selected, so CategoryEntity is filled from those two columns. The kind
     * filter keeps VOD and series categories apart for the same account.
     */
    @Query("SELECT id, name FROM categories WHERE accountKey = :accountKey AND kind = :kind")
    abstract suspend fun categories(accountKey: String, kind: String): List<CategoryEntity>

    /**
     * Same query as categories, but the Flow re-emits whenever Room sees the categories table
     * change.
     */
    @Query("SELECT id, name FROM categories WHERE accountKey = :accountKey AND kind = :kind")
    abstract fun categoriesFlow(accountKey: String, kind: String): Flow<List<CategoryEntity>>

    @Query("SELECT COUNT(*) FROM vod WHERE accountKey = :accountKey")
    abstract suspend fun vodCount(accountKey: String): Int

    @Query("SELECT COUNT(*) FROM series WHERE accountKey = :accountKey")
    abstract suspend fun seriesCount(accountKey: String): Int

    // "Latest / new" rows, newest first, capped at :limit. The "Except"
    // variants leave out the hidden categories.
    @Query(
        """SELECT * FROM vod WHERE accountKey = :accountKey AND categoryId NOT IN (:hidden)
           ORDER BY CAST(added AS INTEGER) DESC LIMIT :limit""",
    )
    /**
     * CAST turns the stored added value into a number, so "10" sorts above "9". Text that is not
     * numeric casts to 0 and falls to the end of the DESC order.
     */
    protected abstract suspend fun latestVodExcept(accountKey: String, limit: Int, hidden: List<String>): List<VodEntity>

    @Query(
        """SELECT * FROM vod WHERE accountKey = :accountKey
           ORDER BY CAST(added AS INTEGER) DESC LIMIT :limit""",
    )
    protected abstract suspend fun latestVodAll(accountKey: String, limit: Int): List<VodEntity>

    /**
     * An empty hidden list runs the unfiltered query, so no NOT IN clause is sent at all.
     */
    suspend fun latestVod(accountKey: String, limit: Int, hidden: List<String>): List<VodEntity> =
        if (hidden.isEmpty()) latestVodAll(accountKey, limit) else latestVodExcept(accountKey, limit, hidden)

    @Query(
        """SELECT * FROM series WHERE accountKey = :accountKey
           AND COALESCE(categoryId, '') NOT IN (:hidden)
           AND COALESCE(lastModified, '') != '' ORDER BY lastModified DESC LIMIT :limit""",
    )
    /**
     * COALESCE maps a null categoryId to '', so uncategorised series pass the NOT IN test unless
     * '' itself is hidden. Rows with a null or empty lastModified are left out.
     */
    protected abstract suspend fun latestStampedSeriesExcept(accountKey: String, limit: Int, hidden: List<String>): List<SeriesEntity>

    @Query(
        """SELECT * FROM series WHERE accountKey = :accountKey
           AND COALESCE(lastModified, '') != '' ORDER BY lastModified DESC LIMIT :limit""",
    )
    protected abstract suspend fun latestStampedSeriesAll(accountKey: String, limit: Int): List<SeriesEntity>

    suspend fun latestStampedSeries(accountKey: String, limit: Int, hidden: List<String>): List<SeriesEntity> =
        if (hidden.isEmpty()) latestStampedSeriesAll(accountKey, limit) else latestStampedSeriesExcept(accountKey, limit, hidden)

    @Query(
        """SELECT * FROM series WHERE accountKey = :accountKey
           AND COALESCE(categoryId, '') NOT IN (:hidden)
           ORDER BY seriesId DESC LIMIT :limit""",
    )
    /**
     * Orders by seriesId, highest first, with no time column involved, so it also returns series
     * that carry no lastModified.
     */
    protected abstract suspend fun latestSeriesByIdExcept(accountKey: String, limit: Int, hidden: List<String>): List<SeriesEntity>

    @Query("SELECT * FROM series WHERE accountKey = :accountKey ORDER BY seriesId DESC LIMIT :limit")
    protected abstract suspend fun latestSeriesByIdAll(accountKey: String, limit: Int): List<SeriesEntity>

    suspend fun latestSeriesById(accountKey: String, limit: Int, hidden: List<String>): List<SeriesEntity> =
        if (hidden.isEmpty()) latestSeriesByIdAll(accountKey, limit) else latestSeriesByIdExcept(accountKey, limit, hidden)

    // ── Live channels ────────────────────────────────────────────────────────

    @Query("DELETE FROM live_sync WHERE accountKey = :accountKey")
    abstract suspend fun deleteLiveSync(accountKey: String)

    @Query("DELETE FROM live_channels WHERE accountKey = :accountKey")
    abstract suspend fun deleteLiveChannels(accountKey: String)

    /// Of the given ids, those whose category is not hidden.
    @Query(
        """SELECT seriesId FROM series WHERE accountKey = :accountKey
           AND COALESCE(categoryId, '') NOT IN (:hidden) AND seriesId IN (:ids)""",
    )
    /**
     * Returns the subset of ids that exist for the account and are not in a hidden category, in no
     * guaranteed order. For example, ids [5, 7, 9] with 7 in a hidden category gives 5 and 9.
     */
    abstract suspend fun seriesIdsShown(accountKey: String, ids: List<Int>, hidden: List<String>): List<Int>

    @Query(
        """SELECT streamId FROM vod WHERE accountKey = :accountKey
           AND categoryId NOT IN (:hidden) AND streamId IN (:ids)""",
    )
    /**
     * VOD counterpart of seriesIdsShown, matching on streamId and on the raw categoryId without
     * COALESCE.
     */
    abstract suspend fun vodIdsShown(accountKey: String, ids: List<Int>, hidden: List<String>): List<Int>

    // ── Fast-load (GridLens) ─────────────────────────────────────────────────
    // The grid is fed by a raw, parameterised query built from LibraryQuery so
    // every facet (category, genre, year, rating floor, hidden categories) is
    // applied in SQL. The paged variants back the grid.

    @RawQuery(observedEntities = [VodEntity::class])
    protected abstract fun rawVodPaging(query: SupportSQLiteQuery): PagingSource<Int, VodEntity>

    /**
     * observedEntities lets Room invalidate the PagingSource when the series table changes. The
     * one-shot list variants below need no such tracking.
     */
    @RawQuery(observedEntities = [SeriesEntity::class])
    protected abstract fun rawSeriesPaging(query: SupportSQLiteQuery): PagingSource<Int, SeriesEntity>

    @RawQuery
    protected abstract suspend fun rawVod(query: SupportSQLiteQuery): List<VodEntity>

    @RawQuery
    protected abstract suspend fun rawSeries(query: SupportSQLiteQuery): List<SeriesEntity>

    /**
     * Builds a fresh query and PagingSource on each call, which Paging needs after every
     * invalidation.
     */
    fun libraryVod(q: LibraryQuery): PagingSource<Int, VodEntity> = rawVodPaging(libraryQuery("vod", q))

    fun librarySeries(q: LibraryQuery): PagingSource<Int, SeriesEntity> = rawSeriesPaging(libraryQuery("series", q))

    suspend fun libraryVodList(q: LibraryQuery): List<VodEntity> = rawVod(libraryQuery("vod", q))

    suspend fun librarySeriesList(q: LibraryQuery): List<SeriesEntity> = rawSeries(libraryQuery("series", q))

    /**
     * Every term must occur in searchName (the terms are combined with AND), while qLower only
     * affects ordering. instr is case-sensitive, so terms must match the casing stored in
     * searchName.
     */
    suspend fun searchVod(
        accountKey: String,
        terms: List<String>,
        qLower: String,
        limit: Int,
        hidden: List<String> = emptyList(),
    ): List<VodEntity> = rawVod(searchQuery("vod", accountKey, terms, qLower, limit, hidden))

    suspend fun searchSeries(
        accountKey: String,
        terms: List<String>,
        qLower: String,
        limit: Int,
        hidden: List<String> = emptyList(),
    ): List<SeriesEntity> = rawSeries(searchQuery("series", accountKey, terms, qLower, limit, hidden))

    /// Distinct non-blank genre strings for one category — GridLens builds
    /// the genre facet from these, selecting ONLY the column so a large
    /// section never materialises whole rows for one field.
    @Query(
        "SELECT genre FROM series WHERE accountKey = :accountKey AND genre != '' " +
            "AND (:categoryId IS NULL OR categoryId = :categoryId) GROUP BY genre ORDER BY MIN(pos)",
    )
    /**
     * Each distinct genre column value once, in catalog order; a null [categoryId] covers every
     * category.
     */
    abstract suspend fun seriesGenreStrings(accountKey: String, categoryId: String?): List<String>

    /**
     * Flow form of seriesGenreStrings. GROUP BY compares whole strings, so "Drama, Comedy" and
     * "Comedy, Drama" come back as two entries, each placed by its earliest pos.
     */
    @Query(
        "SELECT genre FROM series WHERE accountKey = :accountKey AND genre != '' " +
            "AND (:categoryId IS NULL OR categoryId = :categoryId) GROUP BY genre ORDER BY MIN(pos)",
    )
    abstract fun seriesGenreStringsFlow(accountKey: String, categoryId: String?): Flow<List<String>>

    companion object {
        internal fun searchQuery(
            table: String,
            accountKey: String,
            terms: List<String>,
            qLower: String,
            limit: Int,
            hidden: List<String> = emptyList(),
        ): SimpleSQLiteQuery {
            // The table name is concatenated into the SQL, not bound, so only these two literals
            // are accepted; anything else throws IllegalArgumentException.
            require(table == "vod" || table == "series")
            // Capacity covers accountKey, qLower and limit, plus one slot per term and per hidden
            // id.
            val args = ArrayList<Any?>(3 + terms.size + hidden.size)
            val sql = StringBuilder("SELECT * FROM ").append(table).append(" WHERE accountKey = ?")
            args.add(accountKey)
            // Arguments are positional, so the hidden ids must be added before the terms,
            // mirroring the order of their placeholders.
            appendNotIn(sql, args, hidden)
            for (term in terms) {
                // Terms ["star", "wars"] add two instr clauses, and a row must contain both.
                sql.append(" AND instr(searchName, ?) > 0")
                args.add(term)
            }
            // Rows whose searchName starts with qLower rank first, then the rest alphabetically,
            // with pos breaking ties. For qLower "star", "star wars" precedes "a star is born".
            // Its placeholder follows the term placeholders, so qLower is added after them.
            sql.append(" ORDER BY CASE WHEN instr(searchName, ?) = 1 THEN 0 ELSE 1 END, searchName, pos LIMIT ?")
            args.add(qLower)
            args.add(limit)
            return SimpleSQLiteQuery(sql.toString(), args.toTypedArray())
        }

        private fun appendNotIn(sql: StringBuilder, args: MutableList<Any?>, hidden: List<String>) {
            if (hidden.isEmpty()) return
            // One placeholder per id: ["3", "8"] becomes " AND categoryId NOT IN (?, ?)". An empty
            // list returns early, so no empty NOT IN is ever written.
            sql.append(" AND categoryId NOT IN (").append(hidden.joinToString(", ") { "?" }).append(")")
            args.addAll(hidden)
        }

        internal fun libraryQuery(table: String, q: LibraryQuery): SimpleSQLiteQuery {
            require(table == "vod" || table == "series")
            val isSeries = table == "series"
            val args = ArrayList<Any?>()
            val sql = StringBuilder("SELECT * FROM ").append(table).append(" WHERE accountKey = ?")
            args.add(q.accountKey)
            q.categoryId?.let { sql.append(" AND categoryId = ?"); args.add(it) }
            appendNotIn(sql, args, q.hiddenCategoryIds)
            q.year?.let {
                // Both tests use the same year, so a requested year outside 1900..yearCap, such as
                // 1850, matches no rows at all.
                sql.append(" AND year = ? AND year BETWEEN 1900 AND ?")
                args.add(it)
                args.add(q.yearCap)
            }
            // A null rating counts as 0.0, so a floor of 0 keeps unrated rows and any positive
            // floor drops them.
            q.minRating?.let { sql.append(" AND COALESCE(rating, 0.0) >= ?"); args.add(it) }
            // The genre filter applies only to series; for vod, q.genre is ignored. " Drama "
            // becomes ",drama,", which matches only where genreNorm holds that genre between
            // commas.
            if (isSeries) q.genre?.let {
                sql.append(" AND instr(genreNorm, ?) > 0")
                args.add(",${it.trim().lowercase()},")
            }
            // The date-added column differs between the vod and series tables.
            val order = when (q.sort) {
                LibraryQuery.Sort.NAME -> "searchName"
                // yearCap is written into the SQL text rather than bound. Years outside
                // 1900..yearCap sort as 0, which puts them last when descending.
                LibraryQuery.Sort.YEAR -> "CASE WHEN year BETWEEN 1900 AND ${q.yearCap} THEN year ELSE 0 END"
                LibraryQuery.Sort.RATING -> "COALESCE(rating, 0.0)"
                LibraryQuery.Sort.DATE_ADDED -> if (isSeries) "addedKey" else "added"
            }
            // pos ASC stays ascending whatever the direction, giving rows with equal sort keys a
            // fixed order across pages.
            sql.append(" ORDER BY ").append(order).append(if (q.descending) " DESC" else " ASC").append(", pos ASC")
            return SimpleSQLiteQuery(sql.toString(), args.toTypedArray())
        }
    }
}
