package com.solrivia.app.data.cache

import android.util.Log
import coil.ImageLoader
import com.solrivia.app.data.catalog.HomeCache
import com.solrivia.app.data.catalog.ResolverBlobStore
import com.solrivia.app.data.catalog.SourcesRegistry
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Log tag private to this file, so each file keeps its own.
 */
private const val TAG = "AppCaches"

/**
 * The on-disk and in-memory caches the app keeps: how much they hold
 * ([sizeBytes]) and clearing them ([clear], [clearGuides]).
 *
 * [sizeBytes] counts [dirs] plus [extraFiles]; [clear] deletes only [ownDirs]
 * and clears the Coil and OkHttp caches through their own APIs.
 */
class AppCaches(
    private val cacheDir: File,
    /** Files that are cache but are not under [cacheDir], folded into [sizeBytes] only. */
    private val extraFiles: List<File> = emptyList(),
    private val posterLoader: () -> ImageLoader,
    private val logoLoader: ImageLoader,
    private val catalogHttp: OkHttpClient,
    private val sources: SourcesRegistry,
    private val compactCatalog: suspend () -> Unit = {},
    private val clearLiveChannels: suspend () -> Unit = {},
    private val clearStoredGuides: suspend () -> Unit = {},
    private val resolverBlobs: ResolverBlobStore,
    private val homeCache: HomeCache,
    private val forgetSources: () -> Unit,
    private val invalidateMeta: () -> Unit = {},
) {
    // Every cache directory under cacheDir that is counted by sizeBytes().
    private val dirs = listOf(
        "image_cache", "portal_logo",
        "cloudtv-catalog", "xtream-live", "cloudtv-epg",
        "updates", "extra-epg", "tmdb-meta", "emby-subtitles",
    )

    // The subset of [dirs] that clear() deletes directly.
    private val ownDirs = listOf(
        "xtream-live", "cloudtv-epg", "updates", "extra-epg", "tmdb-meta",
        "emby-subtitles",
    )

    suspend fun sizeBytes(): Long = withContext(Dispatchers.IO) {
        // A directory can be removed or change shape between the exists() check
        // and the walk. Count what is there rather than fail the whole figure.
        dirs.sumOf { name ->
            val dir = File(cacheDir, name)
            // A missing directory counts as zero bytes, so a never-used cache adds nothing.
            if (!dir.exists()) 0L
            else runCatching {
                // Only regular files add to the total; directory entries contribute no length.
                dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
            }.getOrDefault(0L)
        } + extraFiles.sumOf { f -> runCatching { if (f.isFile) f.length() else 0L }.getOrDefault(0L) }
    }

    /** Drop ONLY the guide/catalog caches (settings per-cache action). */
    suspend fun clearGuides() {
        forgetSources()
        runCatching { clearStoredGuides() }.onFailure {
            android.util.Log.w("AppCaches", "guide clear failed", it)
        }
        // Imported link-resolver blobs are wiped with the rest of the guide data.
        runCatching { resolverBlobs.clearAll() }.onFailure {
            android.util.Log.w("AppCaches", "resolver blob clear failed", it)
        }
        withContext(Dispatchers.IO) {
            // cache is null when the client was built without one; then there is nothing to evict.
            runCatching { catalogHttp.cache?.evictAll() }.onFailure {
                android.util.Log.w("AppCaches", "catalog http cache evict failed", it)
            }
            // Only cloudtv-epg is deleted here. The other ownDirs survive a guide-only clear.
            runCatching { File(cacheDir, "cloudtv-epg").deleteRecursively() }.onFailure {
                android.util.Log.w("AppCaches", "cloudtv guide clear failed", it)
            }
        }
        // Forget the sources again after the evicts, in case they were
        // repopulated while the caches were being cleared.
        forgetSources()
    }

    /** Clear every disk + memory cache; returns bytes freed. */
    suspend fun clear(): Long {
        // Measured before anything is touched. Coil memory caches are not in sizeBytes(), so the
        // freed figure covers disk only.
        val before = sizeBytes()
        forgetSources()
        // Each step has its own runCatching, so one failure still lets the later steps run.
        // Failures here are dropped without logging.
        runCatching { invalidateMeta() }
        // Coil memory caches — not counted in sizeBytes(), so clear them too.
        runCatching { posterLoader().memoryCache?.clear() }
        runCatching { logoLoader.memoryCache?.clear() }
        // Drop the Xtream catalog cache.
        runCatching { sources.invalidateXtreamCatalog() }
        runCatching { clearLiveChannels() }
        // Stored guide cache.
        runCatching { clearStoredGuides() }
        runCatching { compactCatalog() }
        // Imported link-resolver blobs.
        runCatching { resolverBlobs.clearAll() }
        runCatching { homeCache.clear() }
        withContext(Dispatchers.IO) {
            runCatching { posterLoader().diskCache?.clear() }
            runCatching { logoLoader.diskCache?.clear() }
            runCatching { catalogHttp.cache?.evictAll() }
            // Targeted (NOT a blanket cacheDir delete): only the directories in ownDirs.
            ownDirs.forEach { name ->
                runCatching { File(cacheDir, name).deleteRecursively() }
            }
        }
        val after = sizeBytes()
        // Other writers can refill caches during the clear, so after may exceed before; the result
        // is floored at zero. Example: 10 MB before and 12 MB after reports 0, not -2 MB.
        return (before - after).coerceAtLeast(0L)
    }
}
