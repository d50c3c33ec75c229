package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.EmbyAccount

import java.io.File
import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import okio.buffer
import okio.sink

/**
 * Streams the subtitle body into its cache partial file and commits it to
 * [cache]. Any failure removes the partial file before the continuation is
 * resumed; failures while writing on this device are reported apart from
 * remote ones.
 */
internal class AwaitSubtitleFileCallback(
    private val cont: CancellableContinuation<File>,
    private val client: EmbyClient,
    private val account: EmbyAccount,
    private val startedAt: EmbyClient.Breaker,
    private val maxBytes: Long,
    private val cache: EmbySubtitleCache,
    private val key: String,
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        var partial: File? = null
        // Set while a failure would come from writing to this device.
        var local = false
        val outcome = runCatching {
            response.use {
                if (it.code == 401) {
                    val msg =
                        if (client.reject(account, startedAt)) client.signedOut(account).message
                        else "The server refused the subtitle request. Try again."
                    throw EmbySubtitleException(msg.orEmpty())
                }
                if (!it.isSuccessful) throw EmbySubtitleException(EmbySubtitleErrors.forCode(it.code))
                val body = it.body ?: throw EmbySubtitleException("The subtitle file is empty.")
                // contentLength() is -1 when unknown, so this only rejects declared sizes; the
                // running total below covers the rest.
                if (body.contentLength() > maxBytes) {
                    throw EmbySubtitleException("The subtitle file is too large.")
                }
                // From here, an IOException is treated as a failure to write the cache file.
                local = true
                val file = cache.part(key)
                partial = file
                var total = 0L
                file.sink().buffer().use { sink ->
                    val source = body.source()
                    val chunk = 8 * 1024L
                    while (true) {
                        val n = try {
                            // Reads at most 8 KiB straight into the sink's buffer, so the total
                            // exceeds maxBytes by under one chunk before it is caught.
                            source.read(sink.buffer, chunk)
                        } catch (e: Throwable) {
                            // A failed read comes from the network, not this device.
                            local = false
                            throw e
                        }
                        if (n == -1L) break
                        total += n
                        if (total > maxBytes) {
                            throw EmbySubtitleException("The subtitle file is too large.")
                        }
                        // Move only whole segments each iteration; the
                        // trailing partial segment drains at close().
                        sink.emitCompleteSegments()
                    }
                }
                // A successful response with no bytes is refused rather than cached.
                if (total == 0L) throw EmbySubtitleException("The subtitle file is empty.")
                // Runs after the sink is closed, so the committed file is fully flushed.
                cache.commit(key, file)
            }
        }
        // Removes the partial file on every failure, including a cancelled call, before anything
        // is resumed.
        if (outcome.isFailure) partial?.delete()
        // A cancelled continuation is already finished; resuming it again would throw.
        if (!cont.isActive) return
        when (val failure = outcome.exceptionOrNull()) {
            null -> cont.resume(outcome.getOrThrow())
            else -> cont.resumeWithException(
                failure as? EmbySubtitleException ?: EmbySubtitleException(
                    when {
                        // Local cache I/O is distinct from a remote status.
                        local && failure is IOException -> "Couldn't save the subtitles on this device."
                        else -> EmbySubtitleErrors.forError(failure)
                    },
                    failure,
                )
            )
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        if (cont.isActive) cont.resumeWithException(EmbySubtitleException(EmbySubtitleErrors.forError(e), e))
    }
}
