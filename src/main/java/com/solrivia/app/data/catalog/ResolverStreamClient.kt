package com.solrivia.app.data.catalog

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Turns a portal path into a playable URL by asking the resolver
 * (POST /stream/resolve). All network/parse failures are swallowed → null,
 * so a resolver blip never surfaces an error to the caller.
 *
 * The OkHttpClient is derived with redirects DISABLED so a compromised or
 * misconfigured resolver returning 3xx can't send the request on to another
 * host. 3xx therefore surface as a non-2xx and resolve() returns null.
 */
class ResolverStreamClient internal constructor(
    http: OkHttpClient,
    private val json: Json,
    private val resolverBase: String,
) {
    // Clone with redirects off; shares the base client's connection pool.
    private val http: OkHttpClient =
        http.newBuilder().followRedirects(false).followSslRedirects(false).build()

    /** Null when the resolver is unconfigured, the input is invalid or the call failed. */
    suspend fun resolve(portalId: String, panelOrigin: String, path: String): String? {
        // Any blank input returns before a request is built, so no call is made for it.
        if (resolverBase.isBlank() || panelOrigin.isBlank() || path.isBlank()) return null
        // Validate the id shape before it's dropped into the body — reject
        // anything that isn't a plain [A-Za-z0-9_] token.
        if (!PID_RE.matches(portalId)) return null
        // URL building, encoding, network and decode exceptions all reach the getOrElse below.
        return runCatching {
            val body =
                json
                    .encodeToString(StreamResolveReq.serializer(), StreamResolveReq(portalId, panelOrigin, path))
                    .toRequestBody(JSON_MEDIA)
            val req =
                Request.Builder()
                    .url(resolverBase.trimEnd('/') + "/stream/resolve")
                    .post(body)
                    .build()
            // Null here means a non-2xx reply (any 3xx included) or an unreadable body; decoding
            // is skipped.
            val text = http.newCall(req).awaitBoundedBody(MAX_BODY)
            val url = text?.let { json.decodeFromString(StreamResolveResp.serializer(), it).url }
            // Gate the resolver-returned URL to http(s) only, so a malformed
            // or hostile non-http(s) scheme (file://, content://, javascript:)
            // never reaches the caller.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) url else null
        }.getOrElse {
            // Cancellation must propagate; every other failure maps to null.
            if (it is CancellationException) throw it
            null
        }
    }

    /**
     * Awaits the call and reads at most [maxBytes] of the body, or null on any
     * failure. `peekBody` caps the memory read so a compromised/hostile
     * resolver can't OOM the app by streaming an unbounded body.
     */
    private suspend fun Call.awaitBoundedBody(maxBytes: Long): String? =
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { runCatching { cancel() } }
            enqueue(
                object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        val s =
                            response.use { r ->
                                if (r.isSuccessful) {
                                    // A reply longer than maxBytes is cut off there, so its
                                    // truncated JSON fails to decode and resolve() returns null.
                                    runCatching { r.peekBody(maxBytes).string() }.getOrNull()
                                } else {
                                    null
                                }
                            }
                        cont.resume(s)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        // A failure after cancellation is dropped; the caller already sees the
                        // cancellation.
                        if (cont.isCancelled) return
                        // The IOException is caught by runCatching in resolve() and becomes null.
                        cont.resumeWithException(e)
                    }
                },
            )
        }

    private companion object {
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        /**
         * 64,000 bytes, not 64 KiB.
         */
        const val MAX_BODY = 64_000L // hard cap on the resolver reply
        /**
         * Ids of 1 to 128 characters; an empty or 129-character id is rejected.
         */
        val PID_RE = Regex("^[A-Za-z0-9_]{1,128}$")
    }
}
