package com.solrivia.app.data.catalog.db

import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock

/** The persisted live channel list per account. The UI reads category-scoped
  * slices and name search results from disk rather than the whole list. */
class LiveChannelRepository(
    private val db: CatalogDatabase,
    /** Whether the account still exists. `ingest` re-checks it inside its own
      * transaction, so a sign-out that lands during the fetch keeps the fetched
      * channels from being written under a dead account. */
    private val accountExists: suspend (String) -> Boolean = { true },
) {
    val dao: LiveChannelDao = db.liveDao()

    /** Two generations: global for clearAll, per-account for forget. Each clear
      * bumps its generation before and after the delete, so a fence captured
      * before or during a clear never matches afterwards. */
    private val globalGeneration = java.util.concurrent.atomic.AtomicLong(0)
    private val accountGenerations = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicLong>()

    // A fence taken before any forget records 0 for this account.
    private fun accountGeneration(key: String): java.util.concurrent.atomic.AtomicLong =
        accountGenerations.getOrPut(key) { java.util.concurrent.atomic.AtomicLong(0) }

    /** Generation snapshot captured before a fetch; `ingest` writes only while it
      * still matches. */
    data class Fence(val global: Long, val account: Long)

    fun fence(accountKey: String) = Fence(globalGeneration.get(), accountGeneration(accountKey).get())

    /** Clears in flight; while any is running, `ingest` writes nothing. */
    private val clearingAll = java.util.concurrent.atomic.AtomicInteger(0)
    private val clearingAccounts = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicInteger>()
    private fun clearing(key: String) = clearingAccounts.getOrPut(key) { java.util.concurrent.atomic.AtomicInteger(0) }

    private fun stillCurrent(accountKey: String, fence: Fence): Boolean =
        clearingAll.get() == 0 && clearing(accountKey).get() == 0 &&
            globalGeneration.get() == fence.global && accountGeneration(accountKey).get() == fence.account

    suspend fun signedIn(accountKey: String): Boolean = accountExists(accountKey)

    /** One mutex per account, created on first use. */
    private val locks = java.util.concurrent.ConcurrentHashMap<String, kotlinx.coroutines.sync.Mutex>()
    suspend fun <T> withAccountLock(accountKey: String, block: suspend () -> T): T =
        locks.getOrPut(accountKey) { kotlinx.coroutines.sync.Mutex() }.withLock { block() }

    /** Replaces the account's whole channel list in one transaction. Nothing is
      * written if `fence` no longer matches, a clear is in flight, the account is
      * gone, or `mayWrite` refuses. Returns whether the list was written. */
    suspend fun ingest(
        accountKey: String,
        source: String,
        scope: String,
        fetchedAt: Long,
        diskAt: Long,
        categories: List<com.solrivia.app.data.xtream.XtCategory>?,
        streams: List<com.solrivia.app.data.xtream.XtLiveStream>,
        fence: Fence,
        /** Re-checked inside the transaction, before any delete. */
        mayWrite: suspend () -> Boolean = { true },
    ): Boolean = kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) {
        // Under NonCancellable, a transaction that has started runs to commit or rollback even if
        // the caller is cancelled, so the returned flag matches what is on disk.
        db.withTransaction {
            // These checks run inside the transaction, at write time, so a clear, sign-out or
            // refusal that happens during the fetch still prevents the write.
            if (!stillCurrent(accountKey, fence)) return@withTransaction false
            if (!accountExists(accountKey)) return@withTransaction false
            if (!mayWrite()) return@withTransaction false
            val prior = dao.sync(accountKey)

            // Stored categories are kept when none were fetched and the source and
            // scope are unchanged.
            val keepCategories = categories == null && prior?.source == source && prior?.scope == scope
            if (!keepCategories) {
                dao.deleteCategories(accountKey)
                // A fetched but empty list still clears the stored categories. A null list with a
                // changed source or scope clears them as well.
                if (!categories.isNullOrEmpty()) {
                    dao.insertCategories(categories.mapIndexed { i, c ->
                        CategoryEntity(accountKey, "LIVE", c.id, c.name, i)
                    })
                }
            }
            dao.deleteChannels(accountKey)

            // Rows with streamId 0 are skipped; positions and the stored count
            // cover only the rows actually inserted.
            var num = 0
            // The sequence is lazy and num++ runs only for rows that pass the filter, so positions
            // are dense and num ends at the inserted count. For stream ids [5, 0, 7], the
            // positions are 0 and 1 and num is 2. With 1200 valid rows, the inserts are 500, 500
            // and 200.
            for (chunk in streams.asSequence()
                .filter { it.streamId != 0 }
                .map { it.toEntity(accountKey, num++) }
                .chunked(CHUNK)) {
                dao.insertChannels(chunk)
            }
            dao.putSync(LiveSyncEntity(accountKey, source, scope, fetchedAt, diskAt, num))
            ingests++
            true
        }
    }

    /** Runs after a forget/clearAll delete has committed, before the completion bump. */
    @Volatile
    internal var afterDeleteCommit: (suspend () -> Unit)? = null

    /** Number of committed ingests. */
    @Volatile
    internal var ingests = 0
        private set

    suspend fun sync(accountKey: String): LiveSyncEntity? = dao.sync(accountKey)

    suspend fun categories(accountKey: String): List<com.solrivia.app.data.xtream.XtCategory> =
        dao.categories(accountKey).map { com.solrivia.app.data.xtream.XtCategory(it.categoryId, it.name) }

    suspend fun channels(accountKey: String, categoryId: String?): List<com.solrivia.app.data.xtream.XtLiveStream> {
        val rows = if (categoryId != null) dao.channelsIn(accountKey, categoryId) else dao.channels(accountKey)
        return rows.map { it.toStream() }
    }

    suspend fun hasArchive(accountKey: String) = dao.hasArchive(accountKey)

    suspend fun archivedChannels(accountKey: String): List<com.solrivia.app.data.xtream.XtLiveStream> =
        dao.archivedChannels(accountKey).map { it.toStream() }
            .distinctBy { it.streamId }

    /** Ids are de-duplicated and looked up in chunks of CHUNK. */
    suspend fun channelsByIds(accountKey: String, ids: Collection<Int>): List<com.solrivia.app.data.xtream.XtLiveStream> =
        ids.distinct().chunked(CHUNK).flatMap { dao.channelsByIds(accountKey, it) }.map { it.toStream() }

    suspend fun channelKeys(accountKey: String): List<com.solrivia.app.data.xtream.XtLiveStream> =
        dao.channelKeys(accountKey).map {
            com.solrivia.app.data.xtream.XtLiveStream(name = it.name, streamId = it.streamId, epgChannelId = it.epgChannelId)
        }

    /** Name search. Without a post-filter this is a single limited query. With
      * one, pages are scanned until `limit` rows pass, and the scan is retried
      * up to SEARCH_ATTEMPTS times while the sync row changes underneath it. */
    suspend fun search(accountKey: String, query: String, limit: Int, keep: ((com.solrivia.app.data.xtream.XtLiveStream) -> Boolean)? = null): List<com.solrivia.app.data.xtream.XtLiveStream> {
        val q = query.trim().lowercase()
        val terms = com.solrivia.app.core.TextSearch.terms(q)
        // A blank query or a limit of zero or less returns an empty list without querying.
        if (terms.isEmpty() || limit <= 0) return emptyList()

        // The first MAX_SQL_TERMS terms go to SQL; the rest are checked in
        // process against the lowercased name.
        val sqlTerms = terms.take(MAX_SQL_TERMS)
        val lateTerms = terms.drop(MAX_SQL_TERMS)
        // Any terms beyond MAX_SQL_TERMS force the paged path, even when keep is null.
        val effectiveKeep: ((com.solrivia.app.data.xtream.XtLiveStream) -> Boolean)? = if (lateTerms.isEmpty()) keep else { r ->
            val name = r.name.lowercase()
            lateTerms.all { it in name } && (keep?.invoke(r) ?: true)
        }

        if (effectiveKeep == null) {
            // With no in-process filter, the SQL limit alone is exact, so a single query is
            // enough.
            return dao.search(accountKey, sqlTerms, q, limit).map { it.toStream() }
        }

        repeat(SEARCH_ATTEMPTS) {
            val before = dao.sync(accountKey)
            val page = searchPages(accountKey, sqlTerms, q, limit, effectiveKeep)
            // The page is returned only if the sync row is equal before and after the scan, so all
            // pages come from one stored list. After SEARCH_ATTEMPTS changed scans, the search
            // throws.
            if (dao.sync(accountKey) == before) return page
        }
        throw IllegalStateException("the channel list kept changing during the search")
    }

    /** Pages through matches by offset until `limit` rows pass `keep` or the
      * matches run out. */
    private suspend fun searchPages(
        accountKey: String,
        terms: List<String>,
        qLower: String,
        limit: Int,
        keep: (com.solrivia.app.data.xtream.XtLiveStream) -> Boolean,
    ): List<com.solrivia.app.data.xtream.XtLiveStream> {
        val out = ArrayList<com.solrivia.app.data.xtream.XtLiveStream>(limit)
        // Pages hold at least SEARCH_PAGE rows. A limit of 50 reads 200 rows per page, and a limit
        // of 500 reads 500.
        val pageSize = maxOf(limit, SEARCH_PAGE)
        var offset = 0
        while (out.size < limit) {
            val rows = dao.search(accountKey, terms, qLower, pageSize, offset)
            for (entity in rows) {
                val row = entity.toStream()
                if (!keep(row)) continue
                out += row
                if (out.size == limit) break
            }
            // A short page means the matches are exhausted.
            if (rows.size < pageSize) return out
            offset += pageSize
        }
        return out
    }

    suspend fun forget(accountKey: String) {
        // The clearing count is raised before the generation bump and held until the completion
        // bump, so an ingest whose transaction starts anywhere inside this window fails
        // stillCurrent. The finally lowers it even if the delete throws, so ingests are not
        // blocked for good.
        clearing(accountKey).incrementAndGet()
        try {
            accountGeneration(accountKey).incrementAndGet()
            kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) {
                db.withTransaction { dao.deleteChannels(accountKey); dao.deleteCategories(accountKey); dao.deleteSync(accountKey) }
            }
            // This hook runs while the clearing count is still raised, so ingests stay blocked
            // during it.
            afterDeleteCommit?.invoke()
            accountGeneration(accountKey).incrementAndGet() // a completion bump too: a fence captured mid-delete must not match
        } finally {
            clearing(accountKey).decrementAndGet()
        }
    }

    suspend fun clearAll() {
        clearingAll.incrementAndGet()
        try {
            globalGeneration.incrementAndGet()
            kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) {
                db.withTransaction { dao.deleteAllChannels(); dao.deleteAllCategories(); dao.deleteAllSync() }
            }
            afterDeleteCommit?.invoke()
            globalGeneration.incrementAndGet() // a completion bump too: a write-fence captured mid-wipe must not match
        } finally {
            clearingAll.decrementAndGet()
        }
    }

    companion object {
        private const val CHUNK = 500
        const val MAX_SQL_TERMS = 64
        private const val SEARCH_ATTEMPTS = 10
        private const val SEARCH_PAGE = 200

        fun com.solrivia.app.data.xtream.XtLiveStream.toEntity(accountKey: String, position: Int): LiveChannelEntity =
            LiveChannelEntity(
                accountKey, position, streamId, num, name, name.lowercase(), streamIcon, epgChannelId,
                categoryId, tvArchive, tvArchiveDuration, added,
            )

        fun LiveChannelEntity.toStream(): com.solrivia.app.data.xtream.XtLiveStream =
            com.solrivia.app.data.xtream.XtLiveStream(
                num, name, streamId, icon, epgChannelId, categoryId, tvArchive, tvArchiveDuration, added,
            )
    }
}
