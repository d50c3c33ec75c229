package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.AccountsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class EmbyClient(
    private val accounts: AccountsStore,
    /**
     * The 401 circuit breaker. Report calls read it before each call so a rejected
     * token is skipped, and [noteReportFailure] is handed the snapshot a call started with.
     */
    private val breaker: MutableStateFlow<Breaker>,
) {
    /** Report playback progress to the Emby server. */
    suspend fun reportProgress(
        itemId: String,
        positionMs: Long,
        isPaused: Boolean,
        playSessionId: String? = null,
        mediaSourceId: String? = null,
        playMethod: EmbyPlayMethod = EmbyPlayMethod.DIRECT_PLAY,
    ) {
        val acc = currentAccount() ?: return
        val startedAt = breaker.value // breaker snapshot this report targets
        if (isRejected(acc, startedAt)) return // breaker tripped before we started — save the call
        // Failures are not thrown to the caller. They go to noteReportFailure with the snapshot
        // this call started from.
        runCatching {
            // Position example: 1,500 ms × 10,000 = 15,000,000 ticks.
            api(acc.serverUrl).reportProgress(
                acc.accessToken, authHeader(),
                EmbyPlaybackReport(
                    itemId = itemId,
                    positionTicks = positionMs * TICKS_PER_MS,
                    isPaused = isPaused,
                    playMethod = playMethod.wire,
                    playSessionId = playSessionId,
                    mediaSourceId = mediaSourceId,
                ),
            )
        }.onFailure { e -> noteReportFailure(acc, startedAt, e) }
    }

    /**
     * Report playback stop to the Emby server and, for playback that isn't direct play,
     * also stop the server's active encodings for the session.
     */
    suspend fun reportStopped(
        itemId: String,
        positionMs: Long,
        playSessionId: String? = null,
        mediaSourceId: String? = null,
        playMethod: EmbyPlayMethod = EmbyPlayMethod.DIRECT_PLAY,
    ) {
        val acc = currentAccount() ?: return
        val startedAt = breaker.value // breaker snapshot this report targets
        if (isRejected(acc, startedAt)) return // breaker tripped before we started — save the call
        runCatching {
            api(acc.serverUrl).reportStopped(
                acc.accessToken,
                authHeader(),
                EmbyPlaybackReport(
                    itemId = itemId,
                    positionTicks = positionMs * TICKS_PER_MS,
                    playMethod = playMethod.wire,
                    playSessionId = playSessionId,
                    mediaSourceId = mediaSourceId,
                ),
            )
        }.onFailure { e -> noteReportFailure(acc, startedAt, e) }

        // Transcode/remux playback: also stop the encoder for this session.
        // Best-effort only, never done for DirectPlay.
        if (playMethod == EmbyPlayMethod.DIRECT_PLAY || playSessionId.isNullOrBlank()) return
        // Checked again because the stop report above may have just tripped the breaker.
        if (isRejected(acc)) return
        val deviceId = accounts.deviceId()
        // At most two attempts. Exceptions (as -1) and codes outside 2xx/4xx, such as 5xx, fall
        // through to the second try. After that the stop is dropped silently.
        for (attempt in 1..2) {
            val code = try {
                api(acc.serverUrl).stopActiveEncodings(
                    acc.accessToken, authHeader(), deviceId, playSessionId,
                ).code()
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation ends the loop instead of counting as a
                // failed attempt (-1) and being retried.
                throw e
            } catch (e: Exception) {
                -1
            }
            when {
                code in 200..299 -> return
                // Trips the breaker with the snapshot taken before the stop report, the same way
                // report failures do.
                code == 401 -> { reject(acc, startedAt); return }
                // Other client errors are not retried.
                code in 400..499 -> return
            }
        }
    }

    private companion object {
        // One tick = 100 ns.
        private const val TICKS_PER_MS = 10_000L
    }

    /** The breaker's immutable snapshot. */
    data class Breaker(val rejectedToken: String? = null, val epoch: Long = 0L)
}
