package com.solrivia.app.data.meta

import com.solrivia.app.data.catalog.GzipJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Read-only TMDB metadata lookup against the resolver's
 * GET `<resolverBase>/meta/<kind path>` endpoint.
 *
 * The GET carries only `tmdb_id`, or a single `q` of at most 200 characters
 * plus an optional `year` hint. Redirects are never followed, the body is
 * size-bounded before parsing, and the decoded value is validated here.
 *
 * Response handling:
 * * 200: the decoded metadata is cached for the response's `Cache-Control`
 *   lifetime minus `Age`, capped at the positive TTL (7 days).
 * * 404 / 400: a not-found is cached the same way, capped at the negative
 *   TTL (6h).
 * * 429: global backoff for the `Retry-After` seconds (clamped to 1..300,
 *   60 when absent or unparseable).
 * * 503: global backoff for [DISABLED_BACKOFF_MS].
 * * anything else (network failure, malformed body): transient — nothing
 *   cached, retried next time.
 */
class MetaClient(
    http: OkHttpClient,
    private val json: Json,
    /** Base URL of the resolver; blank disables lookups. */
    private val resolverBase: String,
    /** null = memory-only cache. */
    private val cacheDir: File?,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val maxEntries: Int = 400,
) {
    // The derived client shares the caller's pool and dispatcher but never follows redirects, so a
    // 3xx lands in the else branch and counts as transient.
    private val http: OkHttpClient = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    @Serializable
    private data class Entry(
        val at: Long,
        val meta: TmdbMeta? = null,
        val ttlMs: Long? = null,
    )

    // Access order plus removeEldestEntry makes this an LRU of MEMORY_ENTRIES. A get reorders the
    // map, so even reads must hold lock.
    private val memory = object : LinkedHashMap<String, Entry>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean =
            size > MEMORY_ENTRIES
    }

    private val lock = Any()
    @Volatile private var disabledUntil: Long = 0L

    /**
     * Exact-id attempt first (accepted only when [idMatches] confirms it),
     * then a title search if the cleaned title normalizes to something
     * non-empty, then a search over the raw title cleaned with
     * `stripPrefix = false` unless that normalizes to the title already
     * searched.
     */
    suspend fun lookup(kind: MetaKind, tmdbId: Long?, rawTitle: String, yearHint: Int? = null): TmdbMeta? {
        val cleaned = TitleCleaner.clean(rawTitle)
        if (tmdbId != null && tmdbId > 0) {
            val byId = byId(kind, tmdbId)
            // A failed or mismatched id lookup falls through to the title search.
            if (byId != null && idMatches(byId, cleaned, rawTitle)) return byId
        }
        if (TitleCleaner.normalize(cleaned.title).isNotEmpty()) {
            search(kind, cleaned.title, cleaned.year ?: yearHint)?.let { return it }
        }
        // Second pass over the raw title; skipped when it would repeat the
        // search above.
        val original = TitleCleaner.clean(rawTitle, stripPrefix = false)
        // The comparison is normalized, so case or punctuation differences alone don't trigger a
        // second request.
        return if (TitleCleaner.normalize(original.title) == TitleCleaner.normalize(cleaned.title)) null
        else search(kind, original.title, original.year ?: yearHint)
    }

    /**
     * Identity sanity check for id-first lookups: some title of the request
     * (cleaned, or the raw title cleaned with `stripPrefix = false`) must
     * normalize to a non-empty string equal to a normalized title or
     * original title of the resolved work. A resolved work without any
     * usable title is rejected; a request without any usable title accepts
     * the id.
     */
    internal fun idMatches(meta: TmdbMeta, cleaned: CleanedTitle, rawTitle: String): Boolean {
        val resolved = listOfNotNull(meta.title, meta.originalTitle)
            .map(TitleCleaner::normalize)
            .filter { it.isNotEmpty() }.toSet()
        if (resolved.isEmpty()) return false
        val requested = listOf(cleaned.title, TitleCleaner.clean(rawTitle, stripPrefix = false).title)
            .map(TitleCleaner::normalize)
            .filter { it.isNotEmpty() }
        if (requested.isEmpty()) return true // no title to compare: id stands alone
        return requested.any { it in resolved }
    }

    suspend fun byId(kind: MetaKind, tmdbId: Long): TmdbMeta? {
        if (tmdbId <= 0) return null
        return fetch(
            key = "id:${kind.path}:$tmdbId",
            kind = kind,
            query = { it.addQueryParameter("tmdb_id", tmdbId.toString()) },
        )
    }

    suspend fun search(kind: MetaKind, title: String, year: Int?): TmdbMeta? {
        val q = title.trim().take(200)
        // The key uses the normalized title, so spellings that normalize alike share one entry.
        val normalized = TitleCleaner.normalize(q)
        if (normalized.isEmpty()) return null
        // An out-of-range year is dropped from both the query and the cache key.
        val year = year?.takeIf { it in 1870..2100 }
        return fetch(
            key = "q:${kind.path}:${year ?: ""}:$normalized",
            kind = kind,
            query = { builder ->
                builder.addQueryParameter("q", q)
                if (year != null) builder.addQueryParameter("year", year.toString())
                builder
            },
        )
    }

    private suspend fun fetch(
        key: String,
        kind: MetaKind,
        query: (HttpUrl.Builder) -> HttpUrl.Builder,
    ): TmdbMeta? {
        // A blank base disables cache reads too, not just the network.
        if (resolverBase.isBlank()) return null
        // The generation is read before any I/O. A store or backoff from a fetch that straddles
        // clearMemory() is then discarded.
        val generation = synchronized(lock) { gen }
        // Cached positive or negative beats the network (and beats a global
        // backoff: a warm positive never churns the resolver).
        cached(key, generation)?.let { return it.meta }
        // This reads the volatile disabledUntil without taking the lock.
        if (now() < disabledUntil) return null // rate-limit/unavailable backoff
        val base = resolverBase.trim().trimEnd('/').toHttpUrlOrNull() ?: return null
        val url = query(base.newBuilder().addPathSegment("meta").addPathSegment(kind.path)).build()
        return withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    when (resp.code) {
                        // A 200 with no body or a rejected decode yields null and caches nothing.
                        200 -> resp.body?.byteStream()?.decode()?.also { meta ->
                            store(key, Entry(now(), meta, resp.lifetimeMs(POSITIVE_TTL_MS)), generation)
                        }
                        // Not found: cache the absence with the short negative TTL.
                        404, 400 -> { store(key, Entry(now(), null, resp.lifetimeMs(NEGATIVE_TTL_MS)), generation); null }
                        // Retry-After on 429 = global backoff; an absent or
                        // unparseable value falls back to a short 60s default.
                        429 -> {
                            // An HTTP-date Retry-After is not a number and gets 60 s. A value of
                            // 500 becomes 300 s.
                            val retrySec = resp.header("retry-after")?.trim()?.toLongOrNull()
                                ?.coerceIn(1, 300) ?: 60L
                            backOff(generation, now() + retrySec * 1000); null
                        }
                        503 -> { backOff(generation, now() + DISABLED_BACKOFF_MS); null }
                        else -> null // transient: caches nothing, retried next time
                    }
                }
            }.getOrNull()
        }
    }

    // ── generation-guarded mutation helpers ────────────────────────────
    // Each runs under [lock] and is dropped when clearMemory() has bumped
    // the generation since the caller read it. clearMemory() also resets
    // the backoff, not just the cached entries.

    private var gen: Long = 0

    private fun backOff(generation: Long, until: Long): Unit = synchronized(lock) {
        // maxOf means a shorter backoff never cuts an existing one short.
        if (generation == gen) disabledUntil = maxOf(disabledUntil, until)
    }

    private fun store(key: String, entry: Entry, generation: Long): Unit = synchronized(lock) {
        if (generation != gen) return@synchronized
        memory[key] = entry
        val dir = cacheDir ?: return@synchronized
        runCatching {
            dir.mkdirs()
            val target = File(dir, fileName(key))
            // Unique temp name: concurrent writers never share a temp path.
            val tmp = File(dir, "${target.name}.${System.nanoTime()}.tmp")
            tmp.writeText(json.encodeToString(Entry.serializer(), entry))
            // File.renameTo can fail when the target exists on some platforms, so the target is
            // deleted and the rename retried. If that also fails, the temp file is removed.
            if (!tmp.renameTo(target)) {
                target.delete()
                if (!tmp.renameTo(target)) tmp.delete()
            }
            // Pruning runs on every disk store, still under lock.
            prune(dir)
        }
    }

    fun clearMemory(): Unit = synchronized(lock) {
        gen++
        memory.clear()
        disabledUntil = 0L
    }

    // ── decode + size bound ───

    private fun InputStream.decode(): TmdbMeta? {
        val meta = use {
            GzipJson.gunzipAll(it).use { z ->
                json.decodeFromStream<TmdbMeta>(GzipJson.BoundedInputStream(z, MAX_BYTES))
            }
        }
        // A wrong schema version or non-positive id returns null, which fetch treats like a
        // malformed body and does not cache.
        return if (meta.v != SCHEMA_VERSION || meta.tmdbId <= 0) null else meta
    }

    // ── cache (memory over durable, bounded, tolerant) ─────────────

    private fun fresh(entry: Entry): Boolean {
        val age = now() - entry.at
        val limit = if (entry.meta != null) POSITIVE_TTL_MS else NEGATIVE_TTL_MS
        // The server lifetime is clamped to the local cap; a missing ttlMs uses the full cap. A
        // ttl of 0, for example max-age shorter than Age, is never fresh.
        val ttl = entry.ttlMs?.coerceIn(0, limit) ?: limit
        // A negative age, from the clock moving back, also counts as stale.
        return age in 0 until ttl
    }

    private suspend fun cached(key: String, generation: Long): Entry? {
        synchronized(lock) {
            // An expired entry is removed here, then the disk copy is tried.
            memory[key]?.let { if (fresh(it)) return it else memory.remove(key) } // expired: clear, re-derive
        }
        val dir = cacheDir ?: return null
        return withContext(Dispatchers.IO) {
            val file = File(dir, fileName(key))
            val entry = runCatching {
                // The size is checked before reading so an oversized file is never loaded.
                if (file.isFile && file.length() <= MAX_BYTES) {
                    json.decodeFromString(Entry.serializer(), file.readText())
                } else {
                    null
                }
            }.getOrNull() ?: return@withContext null
            if (!fresh(entry)) {
                runCatching { file.delete() }
                return@withContext null
            }
            synchronized(lock) {
                // The disk read ran outside the lock. A clear in the meantime returns null, so the
                // caller goes to the network instead of repopulating memory.
                if (generation == gen) {
                    memory[key] = entry
                    entry
                } else {
                    null
                }
            }
        }
    }

    private fun fileName(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // Keys carry arbitrary title text. The SHA-256 hex, cut to 40 chars, gives a
        // filesystem-safe, fixed-length name.
        return digest.joinToString("") { "%02x".format(it) }.take(40) + ".json"
    }

    /**
     * When more than [maxEntries] cache files exist, deletes the oldest
     * (by modification time) down to 4/5 of [maxEntries].
     */
    private fun prune(dir: File) {
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: return
        if (files.size <= maxEntries) return
        // With maxEntries 400, 401 files delete the 81 oldest, leaving 320. .tmp files are not
        // counted.
        files.sortedBy { it.lastModified() }
            .take(files.size - maxEntries * 4 / 5)
            .forEach { runCatching { it.delete() } }
    }

    private fun Response.lifetimeMs(localTtlMs: Long): Long =
        lifetimeFrom(header("cache-control"), header("age"), localTtlMs)

    companion object {
        const val SCHEMA_VERSION = 1
        // 604,800,000 ms.
        const val POSITIVE_TTL_MS = 7L * 24 * 60 * 60 * 1000
        // 21,600,000 ms.
        const val NEGATIVE_TTL_MS = 6L * 60 * 60 * 1000
        // 1,800,000 ms.
        const val DISABLED_BACKOFF_MS = 30L * 60 * 1000
        private const val MAX_BYTES = 256 * 1024L
        private const val MEMORY_ENTRIES = 64

        /**
         * Remaining lifetime from `Cache-Control: max-age` minus the `Age`
         * header, never below zero and never above [localTtlMs]. An absent
         * or unparseable directive yields [localTtlMs].
         */
        fun lifetimeFrom(cacheControl: String?, age: String?, localTtlMs: Long): Long {
            val cc = cacheControl ?: return localTtlMs
            // The start or comma/space anchor stops s-maxage=… from matching.
            val seconds = Regex("""(?:^|[,\s])max-age=(\d{1,10})""")
                .find(cc)?.groupValues?.get(1)?.toLongOrNull() ?: return localTtlMs
            val ageSeconds = age?.trim()?.toLongOrNull()?.coerceAtLeast(0) ?: 0L
            // For example, max-age=3600 and Age=600 give 3000 s, which is 3,000,000 ms, before the
            // localTtlMs cap. Ten digits at most keeps the multiply well inside Long.
            val remainingMs = ((seconds - ageSeconds).coerceAtLeast(0)).times(1000)
            return remainingMs.coerceAtMost(localTtlMs)
        }

        /** Maximum length of the `q` search parameter. */
        private const val MAX_Q_CHARS = 200
    }
}
