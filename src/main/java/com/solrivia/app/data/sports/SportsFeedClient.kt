package com.solrivia.app.data.sports

import com.solrivia.app.data.catalog.GzipJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.io.use

/**
 * Fetches sports scores from the resolver
 * (`/sports/today` or `/sports/YYYY-MM-DD`). Returns a parsed [SportsDay] on
 * success, or null on any transport/parse/HTTP failure.
 */
class SportsFeedClient(
    http: OkHttpClient,
    private val json: Json,
    private val resolverBase: String,
) {
    // Don't follow redirects.
    private val http = http.newBuilder().followRedirects(false).followSslRedirects(false).build()

    suspend fun fetch(date: String? = null): SportsDay? {
        // A blank base returns null without any request.
        if (resolverBase.isBlank()) return null
        val segment = when {
            date == null -> "today"
            // Only a validated date reaches the URL path, so the segment holds just digits and
            // hyphens.
            DATE_RE.matches(date) -> date
            else -> return null  // format validation first
        }
        return withContext(Dispatchers.IO) {
            // Any exception from the request, gunzip or decoding becomes null instead of reaching
            // the caller.
            runCatching {
                val url = resolverBase.trimEnd('/') + "/sports/" + segment
                http.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val body = resp.body ?: return@use null
                    // Decompress before decoding, bounded against an unbounded
                    // decompressed body.
                    body.byteStream().use { compressed ->
                        GzipJson.gunzipAll(compressed).use { decompressed ->
                            val day = json.decodeFromStream(
                                SportsDay.serializer(),
                                GzipJson.BoundedInputStream(decompressed, MAX_BYTES),
                            )
                            // A decoded day is still dropped, returning null like a failure,
                            // unless its version equals SCHEMA_VERSION and its date has the
                            // expected shape.
                            day.takeIf { it.v == SCHEMA_VERSION && DATE_RE.matches(it.date) }
                        }
                    }
                }
            }.getOrNull()
        }
    }

    companion object {
        // Cap on decompressed bytes, enforced while streaming rather than
        // after the full decompress.
        private const val MAX_BYTES = 2_097_152L
        // Sports schema version.
        const val SCHEMA_VERSION = 1
        /**
         * Checks shape only, four, two and two digits, so out-of-range months still match.
         */
        val DATE_RE = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    }
}
