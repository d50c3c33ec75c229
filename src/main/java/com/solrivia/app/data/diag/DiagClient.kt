package com.solrivia.app.data.diag

import com.solrivia.app.core.AppJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Uploads one gzipped log to the diagnostics endpoint and says how it went.
 *
 * Redirects are never followed: a 3xx answer is reported as a failure instead.
 */
class DiagClient(http: OkHttpClient, private val base: String) {

    /**
     * A copy of the caller's client with redirects off, so any 3xx reaches the 300..399 branch
     * below instead of being followed. The caller's client keeps its own settings.
     */
    private val http = http.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /** Opens an upload; on success the result carries the key that names it. */
    suspend fun start(about: Map<String, String>): Result =
        call(
            Request.Builder()
                .url("$base/diag/start")
                .post(
                    JsonObject(about.mapValues { JsonPrimitive(it.value) }).toString().toRequestBody(JSON),
                )
                .build(),
            refused = { false },
            parse = { body ->
                DiagKey.normalize(AppJson.json.decodeFromString(StartReply.serializer(), body).key)
            },
        )

    /**
     * Sends [gzipped]. [info] is conveyed as a single header, so it's cut down to printable ASCII
     * and at most 512 characters first.
     */
    suspend fun upload(key: String, gzipped: ByteArray, info: String): Result =
        call(
            Request.Builder()
                .url("$base/diag/upload")
                .header("X-Diag-Key", key)
                .header("X-Diag-Info", info.filter { it.code in 0x20..0x7e }.take(512))
                .post(gzipped.toRequestBody(GZIP))
                .build(),
            parse = { body ->
                AppJson.json.decodeFromString(UploadReply.serializer(), body)
                    .takeIf { it.ok }?.id
            },
            // A 404 whose error is KEY_REFUSED means the key is gone; any other 404 is
            // reported as a plain failure.
            refused = ::keyRefused,
        )

    /** True when [body] is an error reply naming [KEY_REFUSED]; anything unreadable counts as false. */
    private fun keyRefused(body: String): Boolean =
        runCatching {
            // A reply with no error field decodes to the empty default, which never equals
            // KEY_REFUSED.
            AppJson.json.decodeFromString(ErrorReply.serializer(), body).error == KEY_REFUSED
        }.getOrDefault(false)

    /**
     * [refused] decides whether a 404 response body means the key has gone, which is the one that
     * earns the [Result.Refused] answer.
     */
    private suspend fun call(
        request: Request,
        refused: (String) -> Boolean = { true },
        parse: (String) -> String?,
    ): Result = withContext(Dispatchers.IO) {
        try {
            // use closes the response on every branch. Each branch reads the body at most once.
            http.newCall(request).execute().use { response ->
                when (response.code) {
                    // Parse returning null or throwing, such as on an empty or malformed body,
                    // gives Failed rather than Ok.
                    200 -> runCatching { parse(response.body?.string().orEmpty()) }.getOrNull()?.let { Result.Ok(it) }
                        ?: Result.Failed("The support server gave an answer the app couldn't read.")
                    429 -> Result.Failed("Too many tries. Try again a little later.")
                    // start passes { false }, so a 404 there is always Failed. The default { true
                    // } would treat every 404 as Refused.
                    404 -> if (refused(response.body?.string().orEmpty())) Result.Refused
                        else Result.Failed("The support server answered 404.")
                    413 -> Result.Failed("The log is too large to send.")
                    in 300..399 -> Result.Failed(
                        "The support server answered with a redirect, so the log wasn't saved.",
                    )
                    else -> Result.Failed("The support server answered ${response.code}.")
                }
            }
        } catch (e: IOException) {
            // Only I/O errors are turned into Failed here; parse errors are already caught in the
            // 200 branch.
            Result.Failed("Can't reach the support server. Check the connection and try again.")
        }
    }

    sealed interface Result {
        data class Ok(val detail: String) : Result
        /** The server no longer accepts the key. */
        object Refused : Result
        data class Failed(val message: String) : Result
    }

    /**
     * The default lets a reply without this field still decode.
     */
    @Serializable
    private data class ErrorReply(val error: String = "")

    @Serializable
    private data class StartReply(val key: String = "")

    @Serializable
    private data class UploadReply(val ok: Boolean = false, val id: String = "")

    private companion object {
        /**
         * Compared by exact string equality, so it must match the server's error text character
         * for character.
         */
        const val KEY_REFUSED = "unknown or expired key"
        val JSON = "application/json; charset=utf-8".toMediaType()
        val GZIP = "application/gzip".toMediaType()
    }
}
