/*
 * Gets the EPG for one portal and catalog key from three sources in turn: a fresh stored copy,
 * then a download from the resolver, then a stale stored copy. fetchEpg checks its inputs, reads
 * the stored copy, takes a fence and calls download on the IO dispatcher. download streams the
 * response through EpgBlobCodec into a GuideSink that fills a staging area, checks the decoded
 * window and summary, then publishes.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.data.catalog.db.GuidePolicy
import com.solrivia.app.data.catalog.db.GuideRepository
import com.solrivia.app.data.catalog.db.StoredGuide
import com.solrivia.app.data.catalog.db.asGuide
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads EPG from the resolver and stores it through [GuideRepository].
 */
class ResolverEpgClient internal constructor(
    http: OkHttpClient,
    private val json: Json,
    internal val resolverBase: String,
    private val guides: GuideRepository? = null,
) {

    // Redirects are never followed.
    private val http: OkHttpClient = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Returns null when there is no repository, when resolverBase is blank, or when an id fails
     * its pattern. Stored copies pass their own fetchedAt and true as the third argument, while a
     * new download passes now.
     */
    suspend fun fetchEpg(
        portalId: String,
        catalogKey: String,
        policy: GuidePolicy,
        mayWrite: suspend () -> Boolean = { true },
    ): ResolverFetch<StoredGuide>? {
        val guides = guides ?: return null
        if (resolverBase.isBlank()) return null
        // For example, catalogKey must be exactly 40 lowercase hex characters, and portalId must
        // be 1 to 128 letters, digits or underscores. Neither can then add a slash or query to the
        // URL path.
        if (!PID_RE.matches(portalId) || !KEY_RE.matches(catalogKey)) return null

        return withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val cached = guides.copy(policy.accountKey, "RESOLVER", policy.scope)
            if (cached != null && policy.isFresh(cached.fetchedAt, now)) {
                // asGuide may return null even for a fresh copy, and then the code falls through
                // to a download.
                cached.asGuide(now, emptyIsGuide = false)?.let { return@withContext ResolverFetch(it, cached.fetchedAt, true) }
            }
            val fence = guides.fence(policy.accountKey)
            val url = "${resolverBase.trimEnd('/')}/epg/$portalId/$catalogKey"
            val downloaded = try {
                download(url, guides, policy, fence, now, mayWrite)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops. Any other failure becomes
                // null and leads to the stale fallback, including HTTP, decode and a non-numeric
                // channel key.
                throw e
            } catch (_: Throwable) {
                null
            }
            if (downloaded != null) return@withContext ResolverFetch(downloaded, now)

            // Re-read the stored copy before falling back to it; if that read fails,
            // the earlier read is used.
            val currentCached = try {
                guides.copy(policy.accountKey, "RESOLVER", policy.scope)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                cached
            }
            // A stale copy is returned only if the policy still accepts its age. Otherwise the
            // result is null.
            if (currentCached != null && policy.isUsableStale(currentCached.fetchedAt, now)) {
                return@withContext currentCached.asGuide(now, emptyIsGuide = false)
                    ?.let { ResolverFetch(it, currentCached.fetchedAt, true) }
            }
            null
        }
    }

    private suspend fun download(
        url: String,
        guides: GuideRepository,
        policy: GuidePolicy,
        fence: GuideRepository.Fence,
        now: Long,
        mayWrite: suspend () -> Boolean,
    ): StoredGuide? {
        val staging = guides.stage(policy.accountKey, "RESOLVER", fence)
        try {
            val result = http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                val mapped = HashSet<String>()
                val sink = object : GuideSink {
                    override fun program(
                        channelKey: String,
                        startSec: Long,
                        stopSec: Long,
                        title: String,
                        description: String,
                    ) {
                        // Each channel is mapped once, on its first program. A key that is not
                        // numeric makes toInt throw.
                        if (mapped.add(channelKey)) staging.map(channelKey.toInt(), channelKey)
                        staging.program(channelKey, startSec, stopSec, title, description)
                    }
                }
                val tail = body.byteStream().use { EpgBlobCodec.decodeInto(it, json, now, sink) }
                tail to staging.finish(0)
            }
            val tail = result.first
            val summary = result.second
            val seconds = now / 1_000
            // Take now = 1_700_000_000_000, so seconds = 1_700_000_000. A windowTo of
            // 1_699_999_999 is rejected because the window has ended, but 0 is not, since the
            // range starts at 1. The download is also rejected if nothing was staged or if the
            // last program already stopped.
            if ((tail.windowTo in 1..seconds) || summary.count == 0 || summary.lastStopSec * 1_000 <= now) {
                return null
            }
            // replaceNewer = false is passed, and mayWrite is passed through. The returned guide
            // may be null.
            val guide = staging.publish(
                policy.scope,
                now,
                tail.at,
                tail.windowFrom,
                tail.windowTo,
                summary,
                mayWrite,
                replaceNewer = false,
            )
            return guide
        } finally {
            // This runs on every path, including after publish, early nulls and exceptions.
            staging.discard()
        }
    }

    private companion object {
        val PID_RE = Regex("^[A-Za-z0-9_]{1,128}$")
        val KEY_RE = Regex("^[a-f0-9]{40}$")
    }
}
