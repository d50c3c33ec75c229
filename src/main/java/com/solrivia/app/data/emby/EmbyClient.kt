package com.solrivia.app.data.emby

import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.EmbyAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The Emby account layer: it guards server requests and signs a stored account back in with the saved password.
 */
class EmbyClient(
    private val http: OkHttpClient,
    private val json: Json,
    private val accounts: AccountsStore,
    // Local server calls, with the certificate-pinning handling.
    private val embyHttp: EmbyHttp = EmbyHttp(http),
    // Read timeout for subtitle downloads.
    private val subtitleReadTimeoutMs: Long = 300_000,
    // Whole-call timeout for subtitle downloads.
    private val subtitleCallTimeoutMs: Long = 480_000,
    // How big a subtitle file may be before being given up on.
    private val subtitleMaxBytes: Long = 8L * 1024 * 1024,
    // Seals the saved sign-in credentials.
    internal val secrets: SecretBox = NoSecretBox,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private var cached: Pair<String, EmbyApi>? = null
    private var connectApi: EmbyConnectApi? = null
    private val application = "SolriVia/0.1.54"

    private val breaker = MutableStateFlow(Breaker())
    val authState: Flow<EmbyAuthState> =
        combine(accounts.emby, breaker) { account, state ->
            if (account == null || state.rejectedToken == null || account.accessToken != state.rejectedToken) {
                EmbyAuthState()
            } else {
                EmbyAuthState(
                    true,
                    account.credentialsSealed != null,
                    // An implausibly distant backoff reads as 0.
                    clampBlock(account.reSignInBlockedUntilMs),
                )
            }
        }.distinctUntilChanged()

    // Serializes signing back in.
    private val signInAgainLock = Mutex()

    // Fields requested for items by default.
    internal val defaultFields = "Overview,SeriesName,IndexNumber,ParentIndexNumber,RunTimeTicks"

    private fun retrofit(
        baseUrl: String,
        calls: Call.Factory = embyHttp,
    ): Retrofit =
        Retrofit
            .Builder()
            .baseUrl(baseUrl)
            .callFactory(calls)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    /**
     * Normalizes a server address as typed/pasted: trims whitespace and trailing slashes, forces `https://` when no scheme is given, strips a trailing `/emby`,
     * lowercases scheme and host, and drops the scheme's default port. Any userinfo keeps its case.
     */
    fun normalizeServer(input: String): String {
        var url = input.trim().trimEnd('/')
        if (!url.lowercase().let { it.startsWith("http://") || it.startsWith("https://") }) {
            url = "https://$url"
        }
        if (url.endsWith("/emby")) url = url.removeSuffix("/emby")

        val scheme = url.indexOf("://")
        if (scheme != -1) {
            val hostStart = scheme + 3
            val rawAuthority = url.substring(hostStart).takeWhile { it != '/' }
            val hostEnd = hostStart + rawAuthority.length
            val lowerScheme = url.substring(0, hostStart).lowercase()
            val authority =
                buildString {
                    // Userinfo up to and including the last '@', or empty when there is none.
                    val rawUserinfo = rawAuthority.substring(0, rawAuthority.lastIndexOf('@') + 1)
                    // With no '@', substringAfterLast returns the whole authority as the host.
                    var host = rawAuthority.substringAfterLast('@').lowercase()
                    if (lowerScheme == "https://" && host.endsWith(":443")) {
                        host = host.removeSuffix(":443")
                    } else if (lowerScheme == "http://" && host.endsWith(":80")) {
                        host = host.removeSuffix(":80")
                    }
                    append(rawUserinfo)
                    append(host)
                }
            // The path after the authority is kept with its original case.
            url = lowerScheme + authority + url.substring(hostEnd)
        }

        return url
    }

    internal fun api(serverUrl: String): EmbyApi {
        val normalized = normalizeServer(serverUrl)
        val cache = cached
        // Only one server is cached. Asking for another replaces it.
        if (cache != null && cache.first == normalized) return cache.second
        // Retrofit requires a base URL ending in '/'.
        return retrofit("$normalized/emby/").create(EmbyApi::class.java)
            .also { cached = normalized to it }
    }

    /**
     * The certificate-pinning exception that matches [base]'s origin, or null when no pin applies.
     */
    private suspend fun storedTrustFor(base: String): EmbyCertTrust? =
        EmbyTls.trustFor(currentAccount())
            ?.takeIf { it.origin == EmbyTls.origin(base) }

    /**
     * A client for [serverUrl] pinned to [trust]'s certificate.
     */
    private fun pinnedApi(
        serverUrl: String,
        trust: EmbyCertTrust,
    ): EmbyApi =
        retrofit(
            "${normalizeServer(serverUrl)}/emby/",
            embyHttp.clientFor(trust),
        ).create(EmbyApi::class.java)

    private fun connect(): EmbyConnectApi =
        connectApi ?: run {
            // Uses the plain client rather than embyHttp, so no local certificate pin applies to
            // Connect. It is created once and then reused.
            retrofit("https://connect.emby.media/service/", http)
                .create(EmbyConnectApi::class.java)
                .also { connectApi = it }
        }

    private suspend fun requireAccount(): EmbyAccount =
        checkNotNull(currentAccount()) { "No Emby account configured" }

    /** Current saved account, refreshing the request trust store from its certificate pin. */
    private suspend fun currentAccount(): EmbyAccount? =
        accounts
            .currentEmby()
            .also { embyHttp.trust = EmbyTls.trustFor(it) }

    private fun isRejected(
        acc: EmbyAccount,
        at: Breaker = breaker.value,
    ) = at.rejectedToken == acc.accessToken

    /**
     * Records [acc]'s token as rejected, but only while the snapshot [startedAt] is still current, i.e. no [accepted]/[newEpoch] has moved the epoch on.
     * False when suppressed.
     */
    internal fun reject(
        acc: EmbyAccount,
        startedAt: Breaker,
    ): Boolean {
        // Retries the compare-and-set until it wins, so a concurrent epoch bump between the read
        // and the write is never overwritten. An epoch that moved since the snapshot means the 401
        // belongs to an older state and is dropped.
        while (true) {
            val at = breaker.value
            if (at.epoch != startedAt.epoch) return false
            if (breaker.compareAndSet(at, at.copy(rejectedToken = acc.accessToken))) return true
        }
    }

    // Clears the rejection only when it names this token, but always bumps the epoch so older
    // in-flight calls cannot record a rejection.
    private fun accepted(token: String) {
        while (true) {
            val at = breaker.value
            val next =
                at.copy(
                    rejectedToken = at.rejectedToken.takeUnless { it == token },
                    epoch = at.epoch + 1,
                )
            if (breaker.compareAndSet(at, next)) return
        }
    }

    private fun newEpoch() {
        while (true) {
            val at = breaker.value
            if (breaker.compareAndSet(at, at.copy(epoch = at.epoch + 1))) return
        }
    }

    /**
     * Clears the rejected token and bumps the epoch, so calls begun before can no longer record a rejection.
     */
    fun acceptReplacementToken() {
        // Unlike accepted, this drops any rejected token, whichever it was.
        while (true) {
            val at = breaker.value
            val next =
                Breaker(
                    rejectedToken = null,
                    epoch = at.epoch + 1,
                )
            if (breaker.compareAndSet(at, next)) return
        }
    }

    /** The signed-out error for [acc], telling whether saved credentials could sign it back in. */
    private fun signedOut(
        acc: EmbyAccount,
        cause: Throwable? = null,
    ) = EmbySignedOutException(acc.credentialsSealed != null, cause)

    /**
     * Runs a local-server call through the signed-out gate. A token already rejected short-circuits without running [block]; otherwise runs the call and,
     * only on 401, records the token as rejected (converting 401 → [signedOut]). When the epoch has moved on since the call began, the 401 is re-thrown as is.
     */
    private suspend fun <T> guarded(
        acc: EmbyAccount,
        block: suspend () -> T,
    ): T {
        // Snapshot taken before the call, so an epoch bump while the call is in flight makes its
        // 401 stale.
        val startedAt = breaker.value
        // An already-rejected token fails fast without sending a request.
        if (isRejected(acc, startedAt)) throw signedOut(acc)
        return try {
            block()
        } catch (e: HttpException) {
            if (e.code() != 401) throw e
            // A stale 401 is re-thrown raw and never marks the current token as rejected.
            if (!reject(acc, startedAt)) throw e
            throw signedOut(acc, e)
        }
    }

    /** Records a failed progress report begun under [startedAt]: only a 401 rejects, and only while that epoch is still current. */
    private fun noteReportFailure(
        acc: EmbyAccount,
        startedAt: Breaker,
        error: Throwable,
    ) {
        // Cancellation propagates instead of being counted as a report failure. Other non-401
        // errors are ignored.
        if (error is CancellationException) throw error
        if (error is HttpException && error.code() == 401) reject(acc, startedAt)
    }

    /**
     * Clamps a re-auth block deadline: one more than 15 minutes ahead of now reads as elapsed (0).
     */
    private fun clampBlock(untilMs: Long): Long = if (untilMs > now() + 900_000L) 0L else untilMs

    internal fun sealCredentials(
        login: String,
        password: String,
    ): String = secrets.seal(json.encodeToString(EmbyCredentials.serializer(), EmbyCredentials(login, password)))

    // Null when the stored text isn't valid credentials.
    private fun decodeCredentials(plain: String): EmbyCredentials? =
        runCatching { json.decodeFromString(EmbyCredentials.serializer(), plain) }.getOrNull()
}
