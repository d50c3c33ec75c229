package com.solrivia.app.data.catalog.db

import androidx.room.withTransaction
import com.solrivia.app.AppContainer
import com.solrivia.app.core.AppJson
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.getOrNull
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.accounts.AccountRepository
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtSeries
import com.solrivia.app.data.xtream.XtVodStream
import com.solrivia.app.data.xtream.XtreamClient
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** The offline Xtream catalog: reads the local store and keeps it fresh. */
class XtreamCatalogRepository(
    internal val db: CatalogDatabase,
    internal val fetchVod: suspend (XtreamAccount) -> List<XtVodStream>,
    internal val fetchSeries: suspend (XtreamAccount) -> List<XtSeries>,
    internal val now: () -> Long = { System.currentTimeMillis() },
    private val ttlMs: Long = TTL_MS,
    internal val fetchVodCategories: suspend (XtreamAccount) -> List<XtCategory> =
        { defaultClient.vodCategories(it) },
    internal val fetchSeriesCategories: suspend (XtreamAccount) -> List<XtCategory> =
        { defaultClient.seriesCategories(it) },
    /** False once the account is gone — gates cache writes. */
    internal val accountExists: suspend (String) -> Boolean = { key ->
        AccountRepository.get(AppContainer.instance.context).findXtream(key) != null
    },
    /** How long a FAILED kind rests before a pass without `retryFailed` retries it. */
    private val retryMs: Long = RETRY_MS,
) {
    val dao = db.dao()
    private val globalGeneration = AtomicLong(0L)
    private val accountGenerations = ConcurrentHashMap<String, AtomicLong>()
    // There is one mutex per account key. Entries are never removed.
    private val locks = ConcurrentHashMap<String, Mutex>()

    private fun accountGeneration(key: String): AtomicLong =
        accountGenerations.getOrPut(key) { AtomicLong(0L) }

    internal fun currentGeneration(accountKey: String): Fence =
        Fence(globalGeneration.get(), accountGeneration(accountKey).get())

    private fun stillCurrent(accountKey: String, fence: Fence): Boolean =
        globalGeneration.get() == fence.global && accountGeneration(accountKey).get() == fence.account

    /** A write may land only under the generation it started with and while the account exists. */
    internal suspend fun mayWrite(accountKey: String, fence: Fence): Boolean =
        stillCurrent(accountKey, fence) && accountExists(accountKey)

    internal suspend fun signedIn(accountKey: String) {
        if (!accountExists(accountKey)) throw CatalogResetException()
    }

    private fun lockFor(key: String): Mutex = locks.getOrPut(key) { Mutex() }

    // Fresh means fetched within the last ttlMs. A zero stamp is never fresh, and a negative age
    // (the clock moved back) counts as stale. With the 24 h default, a row fetched 1 h ago is
    // fresh and one fetched 25 h ago is not.
    private fun fresh(fetchedAt: Long): Boolean =
        fetchedAt > 0 && now() - fetchedAt in 0..<ttlMs

    // A missing row is never FRESH, because fresh(0) is false. It falls through to DUE.
    private fun kindState(row: CatalogSyncEntity?, retryFailed: Boolean): KindState = when {
        (row == null || row.ok) && fresh(row?.fetchedAt ?: 0) -> KindState.FRESH
        // A failed kind rests for retryMs after its last attempt (10 min by default) unless
        // retryFailed is set. A negative elapsed time ends the rest.
        row != null && !row.ok && row.lastAttemptAt > 0 &&
            !retryFailed && now() - row.lastAttemptAt in 0..<retryMs ->
            KindState(due = false, restingError = row.errorMsg ?: FAILED_MSG)
        else -> KindState.DUE
    }

    private suspend fun kindStates(accountKey: String, retryFailed: Boolean): Pair<KindState, KindState> {
        val rows = dao.syncRows(accountKey)
        val vodRow = rows.firstOrNull { it.kind == "VOD" }
        val seriesRow = rows.firstOrNull { it.kind == "SERIES" }
        return kindState(vodRow, retryFailed) to kindState(seriesRow, retryFailed)
    }

    /** The outcome of one refresh pass: which kinds are now caught up, and the first failure's
     *  message. */
    data class Status(val vodOk: Boolean, val seriesOk: Boolean, val errorMsg: String?) {
        val complete: Boolean get() = vodOk && seriesOk
    }

    /**
     * Bring the catalog up to date per the [ttlMs] freshness contract, reporting per-kind
     * completeness. [vod]/[series] switch a kind off entirely (it then counts as fresh). A kind
     * resting behind a recent failure reports that failure instead of re-fetching, unless
     * [retryFailed] is set.
     *
     * Serialized per account on a mutex so two rapid passes never launch concurrent fetches.
     */
    suspend fun ensure(
        acc: XtreamAccount,
        vod: Boolean = true,
        series: Boolean = true,
        retryFailed: Boolean = false,
    ): Status {
        suspend fun wanted(): Pair<KindState, KindState> {
            val (v, s) = kindStates(acc.key, retryFailed)
            // A switched-off kind counts as FRESH, so it never triggers a fetch or reports an
            // error.
            return (if (vod) v else KindState.FRESH) to (if (series) s else KindState.FRESH)
        }
        val (v0, s0) = wanted()
        // Identity check against the shared FRESH instance. A resting failure is a different
        // instance, so it still goes through the lock and gets its error reported.
        if (v0 === KindState.FRESH && s0 === KindState.FRESH) return Status(true, true, null)
        // Captured before waiting for the lock, so a wipe during the wait is detected.
        val fence = currentGeneration(acc.key)
        return lockFor(acc.key).withLock {
            val (v, s) = wanted()
            if (!v.due && !s.due) return@withLock settled(acc.key, v.restingError, s.restingError, null)
            // Checked under the lock before any network call, so a removed account costs no fetch.
            if (!accountExists(acc.key)) return@withLock Status(false, false, SIGNED_OUT)
            // The kinds are pulled one after the other, and a VOD failure does not stop the series
            // pull. signedIn runs after the fetch, so a sign-out during the network call becomes a
            // reset and not a recorded failure.
            val vRes = if (v.due) pull(acc.key, "VOD", fence) {
                val list = fetchVod(acc)
                signedIn(acc.key)
                ingestVod(acc.key, list, fence)
            } else null
            val sRes = if (s.due) pull(acc.key, "SERIES", fence) {
                val list = fetchSeries(acc)
                signedIn(acc.key)
                ingestSeries(acc.key, list, fence)
            } else null
            // After the network calls: a removed account gets a SIGNED_OUT status, never success.
            if (outcomeOf { accountExists(acc.key) }.getOrNull() == false) {
                return@withLock Status(false, false, SIGNED_OUT)
            }
            // The catalog was cleared or the account replaced while fetching.
            if (!stillCurrent(acc.key, fence)) {
                return@withLock Status(false, false, CatalogResetException().message)
            }
            val vErr = vRes as? Outcome.Err
            val sErr = sRes as? Outcome.Err
            settled(
                acc.key,
                vErr?.message ?: v.restingError,
                sErr?.message ?: s.restingError,
                if (vErr != null) vErr.cause else if (v.restingError != null) null else sErr?.cause,
            )
        }
    }

    /**
     * Turn the per-kind errors of a pass into a [Status]. When both kinds failed and neither was
     * ever fetched, there is nothing cached to fall back on, so [cause] (or a RuntimeException
     * carrying the VOD error) is thrown instead.
     */
    private suspend fun settled(
        accountKey: String,
        vodError: String?,
        seriesError: String?,
        cause: Throwable?,
    ): Status {
        // At least one kind is caught up, so the pass reports a Status. When both kinds have
        // errors, VOD's message wins.
        if (vodError == null || seriesError == null) {
            return Status(vodError == null, seriesError == null, vodError ?: seriesError)
        }
        // A failed read counts as never fetched, so the pass throws rather than claim a cached
        // fallback.
        val neverFetched = runCatching {
            dao.syncRows(accountKey).none { it.fetchedAt > 0 }
        }.getOrDefault(true)
        if (neverFetched) {
            throw cause ?: RuntimeException(vodError)
        }
        return Status(false, false, vodError)
    }

    private suspend fun pull(
        accountKey: String, kind: String, fence: Fence, fetchAndIngest: suspend () -> Boolean
    ): Outcome<Unit> {
        // A false return (stale fence or removed account) becomes a CatalogResetException, which
        // keeps it out of the failure record.
        val r = outcomeOf { if (!fetchAndIngest()) throw CatalogResetException() }
        // A reset is not a domain failure — no failure record, no backoff.
        if (r is Outcome.Err && r.cause !is CatalogResetException) {
            // A failure to record the failure is swallowed. The pass still reports the original
            // error.
            outcomeOf { recordFailure(accountKey, kind, r.message, fence) }
        }
        return r
    }

    /**
     * Ingest one fetched VOD list atomically. Returns whether the write committed: a stale fence
     * or a removed account returns false and writes nothing.
     */
    internal suspend fun ingestVod(
        accountKey: String,
        list: List<XtVodStream>,
        fence: Fence,
        categories: List<XtCategory>? = null,
    ): Boolean = withContext(NonCancellable) { db.withTransaction {
        if (!mayWrite(accountKey, fence)) return@withTransaction false
        categories?.let { cats ->
            replaceCategories(accountKey, "VOD", cats)
            dao.markCategoriesSynced(accountKey, "VOD", now())
        }
        // pos keeps the server's order for display.
        val rows = list.mapIndexed { pos, v -> v.toEntity(accountKey, pos) }
        // Delete rows missing from the new result, then upsert the rest.
        val ids = rows.map { it.streamId }
        ids.chunked(CHUNK).ifEmpty { listOf(ids) }.forEach { dao.deleteVodMissing(accountKey, it) }
        rows.chunked(CHUNK).forEach { dao.upsertVod(it) }
        // Stamp the kind as fetched, so ensure counts it fresh and hasCatalog sees it; the count is
        // read after the writes.
        val at = now()
        dao.putSync(
            CatalogSyncEntity(accountKey, "VOD", at, at, true, null, dao.vodCount(accountKey), prevCategoriesAt(accountKey, "VOD")),
        )
        true
    } }

    internal suspend fun ingestSeries(
        accountKey: String,
        list: List<XtSeries>,
        fence: Fence,
        categories: List<XtCategory>? = null,
    ): Boolean = withContext(NonCancellable) { db.withTransaction {
        if (!mayWrite(accountKey, fence)) return@withTransaction false
        categories?.let { cats ->
            replaceCategories(accountKey, "SERIES", cats)
            dao.markCategoriesSynced(accountKey, "SERIES", now())
        }
        val rows = list.mapIndexed { pos, s -> s.toEntity(accountKey, pos) }
        val ids = rows.map { it.seriesId }
        ids.chunked(CHUNK).ifEmpty { listOf(ids) }.forEach { dao.deleteSeriesMissing(accountKey, it) }
        rows.chunked(CHUNK).forEach { dao.upsertSeries(it) }
        val at = now()
        dao.putSync(
            CatalogSyncEntity(accountKey, "SERIES", at, at, true, null, dao.seriesCount(accountKey), prevCategoriesAt(accountKey, "SERIES")),
        )
        true
    } }

    /** Replace the categories for one kind, stamping each row with its display position. */
    internal suspend fun replaceCategories(accountKey: String, kind: String, list: List<XtCategory>) {
        // The old rows are deleted first so dropped categories disappear. An empty list leaves no
        // rows, and the caller's markCategoriesSynced then makes that empty result a verified
        // answer.
        dao.deleteCategories(accountKey, kind)
        if (list.isEmpty()) return
        dao.insertCategories(
            list.mapIndexed { i, c -> CategoryEntity(accountKey, kind, c.id, c.name, i) },
        )
    }

    /** Whether this kind has *completed* an ingest for this account. Categories alone don't count:
     *  an interrupted first sync can land categories while the rows stay empty. */
    suspend fun hasCatalog(accountKey: String, kind: String): Boolean =
        dao.syncRows(accountKey).any { it.kind == kind && it.fetchedAt > 0 }

    /** The kind's `categoriesAt` watermark; 0 = never recorded. */
    internal suspend fun prevCategoriesAt(accountKey: String, kind: String): Long =
        dao.syncRows(accountKey).firstOrNull { it.kind == kind }?.categoriesAt ?: 0L

    /**
     * The category list for one kind: the stored rows when they are an answer, otherwise fetched
     * and stored under the account lock.
     */
    suspend fun categories(acc: XtreamAccount, kind: String): List<CategoryEntity> {
        // Read stored without the lock first.
        storedCategories(acc.key, kind)?.let { return it }
        return lockFor(acc.key).withLock {
            fetchCategoriesLocked(acc, kind)
        }
    }

    /** A complete answer — stored, or verified empty. Null = never verified and nothing stored,
     *  so the caller fetches. A failed read yields an empty list. */
    private suspend fun storedCategories(accountKey: String, kind: String): List<CategoryEntity>? {
        // A failed read returns an empty list, not null, so a database error does not trigger a
        // network fetch.
        val verified = outcomeOf { prevCategoriesAt(accountKey, kind) > 0L }.getOrNull() ?: return emptyList()
        val rows = outcomeOf { dao.categories(accountKey, kind) }.getOrNull() ?: return emptyList()
        if (rows.isNotEmpty()) return rows
        // An empty list is an answer only after verification.
        return if (verified) emptyList() else null
    }

    private suspend fun fetchCategoriesLocked(acc: XtreamAccount, kind: String): List<CategoryEntity> {
        // Re-check under the lock: a refresh that raced us may have stored them already.
        storedCategories(acc.key, kind)?.let { return it }
        // A missing account, or a failed existence check, returns empty without fetching.
        if (outcomeOf { accountExists(acc.key) }.getOrNull() != true) return emptyList()
        // The fence is taken before the fetch, so a forget or invalidateAll during the network
        // call blocks the write.
        val fence = currentGeneration(acc.key)
        val fetched = outcomeOf {
            if (kind == "VOD") fetchVodCategories(acc) else fetchSeriesCategories(acc)
        }.getOrNull() ?: return emptyList()
        // A failed write is swallowed. The caller gets whatever is stored, possibly empty.
        outcomeOf {
            db.withTransaction {
                if (mayWrite(acc.key, fence)) {
                    replaceCategories(acc.key, kind, fetched)
                    dao.markCategoriesSynced(acc.key, kind, now())
                }
            }
        }
        return outcomeOf { dao.categories(acc.key, kind) }.getOrNull().orEmpty()
    }

    /** Record a failed attempt for the kind so the retry backoff applies to it. */
    internal suspend fun recordFailure(
        accountKey: String, kind: String, msg: String, fence: Fence,
    ) = withContext(NonCancellable) { db.withTransaction {
        // RecordFailure.kt's kind-scoped write; a raced failure must not overwrite a newer sync row.
        recordFailure(accountKey, fence, kind, msg)
    } }

    /**
     * Called when an account is removed: drop its rows, sync state and categories, and invalidate
     * any in-flight import's generation so a pull still draining can't repopulate it.
     */
    suspend fun forget(accountKey: String) {
        // The generation is bumped before the delete. A transaction that starts afterwards fails
        // mayWrite and can't repopulate the rows.
        accountGeneration(accountKey).incrementAndGet() // invalidate any in-flight import's generation
        dao.deleteAccount(accountKey)
    }

    /** Drop every account's catalog and invalidate all in-flight imports. */
    suspend fun invalidateAll() { globalGeneration.incrementAndGet(); dao.deleteAll() }

    /** Checkpoint the WAL, VACUUM, and checkpoint again. Any failure is swallowed. */
    suspend fun compact() {
        // Runs to completion even if the caller is cancelled. The first checkpoint folds the WAL
        // into the main file before VACUUM, and the second truncates the WAL that VACUUM filled.
        withContext(kotlinx.coroutines.NonCancellable) { runCatching {
            val sdb = db.openHelper.writableDatabase
            sdb.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
            sdb.execSQL("VACUUM")
            sdb.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
        } }
    }

    // Marks a reset, not a failure. pull skips the backoff record for it, and ensure reports only
    // its message.
    internal class CatalogResetException : IllegalStateException("catalog was cleared during the refresh")

    data class Fence(val global: Long, val account: Long)

    private class KindState(val due: Boolean, val restingError: String?) {
        companion object {
            val FRESH = KindState(false, null)
            val DUE = KindState(true, null)
        }
    }

    companion object {
        private const val CHUNK = 500
        private const val FAILED_MSG = "Couldn't load the catalog"
        const val RETRY_MS = 600_000L
        const val SIGNED_OUT = "TV account not found (signed out?)"
        const val TTL_MS = 86_400_000L
        private val YEAR_IN_TITLE = Regex("""\((19|20)\d{2}\)""")

        /** The client behind the default category fetches, built on first use. */
        private val defaultClient by lazy {
            XtreamClient(OkHttpClient(), AppJson.json, AccountRepository.get(AppContainer.instance.context))
        }

        fun XtVodStream.toEntity(accountKey: String, pos: Int): VodEntity = VodEntity(
            accountKey,
            streamId,
            name,
            name.lowercase(Locale.ROOT),
            streamIcon,
            categoryId,
            containerExtension,
            parseRating(rating),
            added,
            // The last "(19xx)"/"(20xx)" in the title.
            YEAR_IN_TITLE.findAll(name).lastOrNull()?.value?.trim('(', ')')?.toIntOrNull(),
            pos,
        )

        fun XtSeries.toEntity(accountKey: String, pos: Int): SeriesEntity {
            // Example: "Drama / Action|" gives ["drama", "action"] and the key ",drama,action,".
            // Blank pieces are dropped.
            val genres = genre.split(',', '/', '|')
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.isNotEmpty() }
            // Delimited on both ends so a single genre can be matched with ",name,".
            val genresKey = if (genres.isEmpty()) "" else genres.joinToString(",", ",", ",")
            // The year comes from the first four characters, so "2019-05-01" gives 2019. A
            // non-numeric prefix or a year below 1900 gives null.
            val year = releaseDate.take(4).toIntOrNull()?.takeIf { it >= 1900 }
            return SeriesEntity(
                accountKey,
                seriesId,
                name,
                name.lowercase(Locale.ROOT),
                cover,
                categoryId,
                lastModified,
                if (lastModified > 0L) lastModified else seriesId.toLong(),
                genresKey,
                genre,
                year,
                parseRating(rating),
                pos,
            )
        }

        /**
         * NaN and infinities are rejected along with unparsable text, so "" and "N/A" give null.
         */
        private fun parseRating(s: String): Double? =
            s.trim().toDoubleOrNull()?.takeIf { it.isFinite() }
    }
}
