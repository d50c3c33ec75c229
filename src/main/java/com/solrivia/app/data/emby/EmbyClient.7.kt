package com.solrivia.app.data.emby

import android.net.Uri
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.EmbyAccount
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class EmbyClient(
    private val http: OkHttpClient,
    private val accounts: AccountsStore,
    private val embyHttp: EmbyHttp,
    private val subtitleReadTimeoutMs: Long,
    private val subtitleCallTimeoutMs: Long,
    private val subtitleMaxBytes: Long
) {

    private val breaker = MutableStateFlow(Breaker(0, 0L))

    suspend fun embeddedSubtitleFile(
        itemId: String,
        sourceId: String,
        track: EmbyEmbeddedSubtitle,
        cache: EmbySubtitleCache
    ): File {
        val account = requireAccount()
        // The breaker is read once, so the rejection check and the value handed to the download
        // see the same state.
        val breakerSnapshot = breaker.value
        if (isRejected(account, breakerSnapshot)) throw EmbySubtitleException(signedOut(account).message.orEmpty())
        // The key includes server and user, so two accounts never share a cached file for the same
        // item, source and track.
        val key = EmbySubtitleCache.key(account.serverUrl, account.userId, itemId, sourceId, track.index)
        // A cache hit returns before any request is built or sent.
        withContext(Dispatchers.IO) { cache.lookup(key) }?.let { return it }

        val url = account.serverUrl.trimEnd('/') +
            "/emby/Videos/${Uri.encode(itemId)}/${Uri.encode(sourceId)}/Subtitles/${track.index}/Stream.srt"
        val request = Request.Builder()
            .url(url)
            .header("X-Emby-Token", account.accessToken)
            .header("X-Emby-Authorization", authHeader())
            .build()
        // These timeouts and redirect settings apply only to this subtitle call, on the client
        // built for the account's TLS trust.
        val timedClient = embyHttp.clientFor(EmbyTls.trustFor(account)).newBuilder()
            .readTimeout(subtitleReadTimeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(subtitleCallTimeoutMs, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        return timedClient.newCall(request).awaitSubtitleFile(
            acc = account,
            startedAt = breakerSnapshot,
            cache = cache,
            key = key,
            maxBytes = subtitleMaxBytes
        )
    }

    /**
     * Embedded subtitle files that are already on disk for this item and the
     * signed-in account, paired with their track. Reads only the local cache.
     */
    suspend fun cachedEmbeddedSubtitles(
        itemId: String,
        session: EmbySession,
        cache: EmbySubtitleCache
    ): List<Pair<EmbyEmbeddedSubtitle, File>> {
        if (session.embeddedSubtitles.isEmpty()) return emptyList()
        val account = currentAccount() ?: return emptyList()
        return withContext(Dispatchers.IO) {
            session.embeddedSubtitles.mapNotNull { track ->
                val key = EmbySubtitleCache.key(
                    account.serverUrl,
                    account.userId,
                    itemId,
                    session.mediaSourceId,
                    track.index
                )
                cache.lookup(key)?.let { track to it }
            }
        }
    }

    /** Runs the subtitle download, reading at most [maxBytes] before storing it in [cache]. */
    private suspend fun Call.awaitSubtitleFile(
        acc: EmbyAccount,
        startedAt: Breaker,
        cache: EmbySubtitleCache,
        key: String,
        maxBytes: Long
    ): File = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(EmbySubtitleException(e.message.orEmpty(), e))
            }

            override fun onResponse(call: Call, response: Response) {
                // Any failure, including a non-2xx status, a size overrun or an error from
                // cache.store, resumes the caller with an exception instead of escaping on
                // OkHttp's callback thread.
                val result = runCatching {
                    response.use {
                        if (!it.isSuccessful) throw EmbySubtitleException("server returned ${it.code}")
                        val body = it.body ?: throw EmbySubtitleException("empty subtitle response")
                        // contentLength() is -1 when the server sends no length, so this only
                        // rejects sizes the server declares up front.
                        if (body.contentLength() > maxBytes) throw EmbySubtitleException("subtitle too large")
                        val out = ByteArrayOutputStream()
                        body.byteStream().use { input ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The running total is checked before each write, so a body that
                                // sends no Content-Length or understates it still stops at
                                // maxBytes bytes.
                                if (out.size() + read > maxBytes) throw EmbySubtitleException("subtitle too large")
                                out.write(buffer, 0, read)
                            }
                        }
                        cache.store(key, out.toByteArray())
                    }
                }
                result.fold(
                    { file -> continuation.resume(file) },
                    { error -> continuation.resumeWithException(error) }
                )
            }
        })
    }

    suspend fun account(): EmbyAccount? = currentAccount()

    /** Whether the system trust store accepts the server's certificate. */
    fun systemCertCheck(serverUrl: String): EmbyCertCheck {
        val request = Request.Builder().url(normalizeServer(serverUrl) + "/emby/System/Info/Public").build()
        return try {
            // Only the TLS handshake matters here, so any HTTP status counts as trusted. This call
            // blocks and must not run on the main thread.
            http.newCall(request).execute().close()
            EmbyCertCheck.TRUSTED
        } catch (e: Exception) {
            if (EmbyTls.isCertificateFailure(e)) EmbyCertCheck.UNTRUSTED else EmbyCertCheck.UNREACHABLE
        }
    }

    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun inspectCertificate(serverUrl: String): EmbyCertInfo =
        EmbyTls.inspect(normalizeServer(serverUrl))

    /** Forget the pinned server key for the signed-in server. */
    suspend fun revokeCertificateTrust() {
        val account = accounts.currentEmby() ?: return
        // Nothing is saved when no pin is stored.
        if (account.trustedCertOrigin == null && account.trustedCertPin == null) return
        val revoked = account.copy(trustedCertOrigin = null, trustedCertPin = null)
        accounts.saveEmby(revoked, accounts.currentConnectSession())
        // Runs after the save, so the live client and the stored account both lose the pin.
        embyHttp.setTrust(null)
    }

    /** Tell Emby playback started. */
    suspend fun reportStart(
        itemId: String,
        positionMs: Long,
        playSessionId: String? = null,
        mediaSourceId: String? = null,
        playMethod: EmbyPlayMethod = EmbyPlayMethod.DIRECT_PLAY
    ) {
        val account = currentAccount() ?: return
        val startedAt = breaker.value
        if (isRejected(account, startedAt)) return
        // Report failures never reach the caller; they only go to noteReportFailure.
        runCatching {
            api(account.serverUrl).reportStart(
                account.accessToken,
                authHeader(),
                // Emby positions are in 100 ns ticks.
                EmbyPlaybackReport(
                    itemId,
                    10000 * positionMs,
                    playMethod = playMethod.wire,
                    playSessionId = playSessionId,
                    mediaSourceId = mediaSourceId
                )
            )
        }.onFailure { error ->
            noteReportFailure(account, startedAt, error)
        }
    }

}
