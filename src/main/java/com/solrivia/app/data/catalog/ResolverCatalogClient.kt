package com.solrivia.app.data.catalog

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Client for the resolver's gzipped catalog. Endpoint:
 * `GET {resolverBase}/catalog/{portalId}/{catalogKey}` → `{ live: {…} }`.
 *
 * `catalogKey` is a 40-character lowercase hex key (KEY_RE) carried in the path.
 * A `portalId`/`catalogKey` pair that fails the format checks returns null without
 * an HTTP call, so no unchecked string is interpolated into the resolver URL.
 *
 * The given [OkHttpClient] is rebuilt so it does not follow redirects; any
 * redirect therefore reports as unreachable.
 *
 * Fetches persist to a [BlobCache]: a fresh hit serves from disk stamped with its
 * stored [ResolverFetch.fetchedAt]; a failed fetch serves a stale blob that is
 * still usable. The decode rejects a catalog without any live stream id as a miss.
 */
class ResolverCatalogClient(
    http: OkHttpClient,
    private val json: Json,
    private val resolverBase: String,
) {
    /**
     * With redirects off, a 3xx response is not successful and takes the failed-fetch path, which
     * may still serve a stale blob.
     */
    private val http = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Fetch the user's live catalog, persisting each fresh fetch and degrading,
     * on a failed fetch, to a stale blob as a usable snapshot. Null when nothing
     * is usable (offline / 404 / bad id / no live streams).
     */
    suspend fun fetchLive(portalId: String, catalogKey: String, cache: BlobCache? = null): ResolverFetch<ResolverLive>? =
        fetch(portalId, catalogKey, cache, held = null)?.let { fetched ->
            fetched.value?.live?.let { ResolverFetch(it, fetched.fetchedAt, fromDisk = fetched.fromDisk) }
        }

    /**
     * Fetch the catalog only if it may be applied. If a usable snapshot is on
     * disk, [held] is called with its timestamp before the disk-file decode;
     * returning true yields a marker with a null `value` and `fromDisk` true.
     * Otherwise the fallback chain defined by [fetch] applies.
     */
    suspend fun fetchLiveUnlessHeld(
        portalId: String, catalogKey: String, cache: BlobCache?, held: ((Long) -> Boolean)?,
    ): ResolverFetch<ResolverLive>? {
        val fetched = fetch(portalId, catalogKey, cache, held) ?: return null
        // A null value only comes from the held marker, which is always a disk entry.
        val snapshot = fetched.value
            ?: return ResolverFetch(null, fetched.fetchedAt, fromDisk = true)
        return snapshot.live?.let { ResolverFetch(it, fetched.fetchedAt, fromDisk = fetched.fromDisk) }
    }

    /**
     * Shared fetch-persist-degrade engine. Serves a fresh disk blob (no network),
     * otherwise GETs and persists through a spool; on a failed fetch it serves a
     * stale blob that is still usable. When [held] is supplied it is consulted
     * for a fresh or usable-stale disk blob before its file is decoded; returning
     * true short-circuits to a marker (`value` null, `fromDisk` true) with
     * [ResolverFetch.fetchedAt] taken from the disk entry. Null when nothing is
     * usable (offline / 404 / bad id / no live streams).
     */
    private suspend fun fetch(
        portalId: String, catalogKey: String, cache: BlobCache?,
        held: ((Long) -> Boolean)?,
    ): ResolverFetch<ResolverCatalog>? {
        // A blank base returns null even when a usable blob is on disk.
        if (resolverBase.isBlank()) return null
        // Checked before any I/O, so a bad key never reads the cache. Uppercase hex is rejected.
        if (!portalId.matches(PID_RE) || !catalogKey.matches(KEY_RE)) return null
        return withContext(Dispatchers.IO) {
            // Captured once so the fresh and stale checks and the new timestamp all agree.
            val now = System.currentTimeMillis()
            val disk = cache?.read(ResolverBlobStore.Kind.CATALOG)
            if (disk != null && cache != null && cache.isFresh(disk.fetchedAt, now)) {
                // Consulted before the file is decoded, so a held snapshot costs no disk decode.
                if (held?.invoke(disk.fetchedAt) == true) {
                    return@withContext ResolverFetch(null, disk.fetchedAt, fromDisk = true)
                }
                // If the fresh blob fails to decode, execution falls through to a network fetch
                // instead of returning null.
                decodeFile(disk.file)?.let { return@withContext ResolverFetch(it, disk.fetchedAt, fromDisk = true) }
            }
            val fresh = runCatching {
                val req = Request.Builder()
                    .url("${resolverBase.trimEnd('/')}/catalog/$portalId/$catalogKey")
                    .get().build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val body = resp.body ?: return@use null
                    // Without a cache the body is decoded directly; with one it is
                    // spooled, decoded from the spool and committed only when the
                    // decode succeeds. A failed decode is a miss.
                    body.byteStream().use { raw ->
                        if (cache == null) decodeStream(raw)
                        else {
                            val spool = cache.spool(ResolverBlobStore.Kind.CATALOG, raw)
                            try {
                                // A malformed or oversized body becomes a null miss here rather
                                // than an exception, so nothing is committed and the stale
                                // fallback below still gets its chance.
                                val snap = runCatching { decodeStream(spool) }.getOrNull()
                                if (snap != null) spool.commit()
                                snap
                            } finally {
                                // Runs on every path, including after a successful commit and when
                                // the decode or the commit throws, so the spool is always
                                // released.
                                spool.discard()
                            }
                        }
                    }
                }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            // A network result is stamped with the same instant used for the freshness checks.
            if (fresh != null) return@withContext ResolverFetch(fresh, now)
            // Failed fetch → stale blob, as long as the cache still considers it usable.
            if (disk != null && cache != null && cache.isUsableStale(disk.fetchedAt, now)) {
                if (held?.invoke(disk.fetchedAt) == true) {
                    return@withContext ResolverFetch(null, disk.fetchedAt, fromDisk = true)
                }
                // A stale blob that fails to decode ends in null.
                decodeFile(disk.file)?.let { return@withContext ResolverFetch(it, disk.fetchedAt, fromDisk = true) }
            }
            null
        }
    }

    /** Decode of a persisted blob; a failed read or decode is a miss. */
    private fun decodeFile(file: File): ResolverCatalog? =
        runCatching { FileInputStream(file).buffered().use { decodeStream(it) } }.getOrNull()

    /**
     * Gunzip and bounded decode of the wire DTO ([ResolverCatalog]). A catalog
     * whose `live` is missing or has no stream with a non-zero id is a miss (null).
     */
    private fun decodeStream(raw: InputStream): ResolverCatalog? = GzipJson.gunzipAll(raw).use { input ->
        val decoded = json.decodeFromStream(
            ResolverCatalog.serializer(),
            GzipJson.BoundedInputStream(input, 268_435_456L),
        )
        // A catalog whose streams all have id 0, or which has an empty list, is a miss.
        decoded.takeIf {
            val streams = it.live?.streams
            streams != null && streams.any { s -> s.streamId != 0 }
        }
    }

    companion object {
        /**
         * 1 to 128 ASCII letters, digits or underscores.
         */
        private val PID_RE = Regex("^[A-Za-z0-9_]{1,128}$")
        private val KEY_RE = Regex("^[a-f0-9]{40}$") // catalog key: 40 lowercase hex chars
    }
}
