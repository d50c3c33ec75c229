/*
 * Stores and reads one account's live channels, live categories and sync record through Room, with
 * every per-account query keyed on accountKey and channel lists ordered by position. Free-text
 * search is the one query not declared in an annotation: the companion builds its SQL and
 * positional arguments, search wraps them, and rawChannels runs them. Inserts use Room's default
 * abort-on-conflict, so an account's channels must be deleted before the same (accountKey,
 * streamId) rows are inserted again.
 */
package com.solrivia.app.data.catalog.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

@Dao
abstract class LiveChannelDao {
    @Query("SELECT * FROM live_channel WHERE accountKey = :accountKey ORDER BY position")
    abstract suspend fun channels(accountKey: String): List<LiveChannelEntity>

    @Query("SELECT * FROM live_channel WHERE accountKey = :accountKey AND categoryId = :categoryId ORDER BY position")
    abstract suspend fun channelsIn(accountKey: String, categoryId: String): List<LiveChannelEntity>

    /**
     * Match against [LiveChannelEntity.searchName]. Channels whose search name
     * contains **every** term match; exact / prefix / contains matches of
     * [qLower] rank first. `instr()` keeps the user's term literal (no `%`/`_`
     * LIKE wildcards), and every value is bound (no injected SQL).
     *
     * Runs through [rawChannels] with a hand-built [SupportSQLiteQuery] using
     * positional args.
     */
    @Suppress("LongParameterList")
    suspend fun search(accountKey: String, terms: List<String>, qLower: String, limit: Int, offset: Int = 0): List<LiveChannelEntity> =
        rawChannels(searchQuery(accountKey, terms, qLower, limit, offset))

    /**
     * Room generates this body; it is protected so that callers reach it only through search,
     * which supplies matching SQL and arguments.
     */
    @RawQuery
    protected abstract suspend fun rawChannels(query: SupportSQLiteQuery): List<LiveChannelEntity>

    @Insert
    abstract suspend fun insertCategories(rows: List<CategoryEntity>)

    /**
     * A streamId already stored for the same account makes the insert fail, because the Insert
     * annotation sets no conflict strategy.
     */
    @Insert
    abstract suspend fun insertChannels(rows: List<LiveChannelEntity>)

    @Query("SELECT * FROM live_category WHERE accountKey = :accountKey ORDER BY position")
    abstract suspend fun categories(accountKey: String): List<CategoryEntity>

    @Query("DELETE FROM live_category WHERE accountKey = :accountKey")
    abstract suspend fun deleteCategories(accountKey: String)

    @Query("DELETE FROM live_channel WHERE accountKey = :accountKey")
    abstract suspend fun deleteChannels(accountKey: String)

    @Query("DELETE FROM live_category")
    abstract suspend fun deleteAllCategories()

    @Query("DELETE FROM live_channel")
    abstract suspend fun deleteAllChannels()

    /**
     * Returns null when the account has no sync row yet.
     */
    @Query("SELECT * FROM live_sync WHERE accountKey = :accountKey")
    abstract suspend fun sync(accountKey: String): LiveSyncEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putSync(row: LiveSyncEntity)

    @Query("DELETE FROM live_sync WHERE accountKey = :accountKey")
    abstract suspend fun deleteSync(accountKey: String)

    @Query("DELETE FROM live_sync")
    abstract suspend fun deleteAllSync()

    @Query(
        "SELECT streamId, name, epgChannelId FROM live_channel " +
            "WHERE accountKey = :accountKey ORDER BY position",
    )
    /**
     * Only the three selected columns are read, and Room maps them to the LiveChannelKey fields of
     * the same names.
     */
    abstract suspend fun channelKeys(accountKey: String): List<LiveChannelKey>

    @Query(
        "SELECT * FROM live_channel WHERE accountKey = :accountKey " +
            "AND streamId IN (:ids) ORDER BY position",
    )
    abstract suspend fun channelsByIds(accountKey: String, ids: List<Int>): List<LiveChannelEntity>

    @Query("SELECT * FROM live_channel WHERE accountKey = :accountKey AND tvArchive = 1 ORDER BY position")
    abstract suspend fun archivedChannels(accountKey: String): List<LiveChannelEntity>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM live_channel WHERE accountKey = :accountKey AND tvArchive = 1)")
    abstract suspend fun hasArchive(accountKey: String): Boolean

    @Query("SELECT COUNT(*) FROM live_channel WHERE accountKey = :accountKey")
    abstract suspend fun count(accountKey: String): Int

    companion object {
        /**
         * Builds the positional query for [search]. Every term and the raw
         * `qLower` are bound, never interpolated.
         */
        internal fun searchQuery(
            accountKey: String,
            terms: List<String>,
            qLower: String,
            limit: Int,
            offset: Int,
        ): SimpleSQLiteQuery {
            // One instr filter is added per term, so an empty terms list leaves only the account
            // filter and ranks all of the account's channels.
            val sql = buildString {
                append("SELECT * FROM live_channel WHERE accountKey = ?")
                terms.forEach { append(" AND instr(searchName, ?) > 0") }
                // instr is 1-based, so a result of 1 means a prefix match. The rank is 0 for an
                // exact match, 1 for a prefix, 2 for contains and 3 when only the separate terms
                // match; position breaks ties.
                append(
                    " ORDER BY CASE WHEN searchName = ? THEN 0 " +
                        "WHEN instr(searchName, ?) = 1 THEN 1 " +
                        "WHEN instr(searchName, ?) > 0 THEN 2 ELSE 3 END, " +
                        "position LIMIT ? OFFSET ?",
                )
            }
            // Arguments must follow placeholder order. For terms ["bbc","news"] the list is
            // accountKey, "bbc", "news", qLower three times, limit, offset: eight values for eight
            // "?", which is 6 + terms.size.
            val args = buildList(6 + terms.size) {
                add(accountKey)
                terms.forEach { add(it) }
                add(qLower)
                add(qLower)
                add(qLower)
                add(limit)
                add(offset)
            }
            return SimpleSQLiteQuery(sql, args.toTypedArray())
        }
    }
}
