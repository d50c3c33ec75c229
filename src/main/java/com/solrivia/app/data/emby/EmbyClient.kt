package com.solrivia.app.data.emby

import android.net.Uri
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.ConnectSession
import com.solrivia.app.data.accounts.EmbyAccount
import java.io.File
import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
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
    internal fun signedOut(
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
    ): String? = secrets.seal(json.encodeToString(EmbyCredentials.serializer(), EmbyCredentials(login, password)))

    // Null when the stored text isn't valid credentials.
    private fun decodeCredentials(plain: String): EmbyCredentials? =
        runCatching { json.decodeFromString(EmbyCredentials.serializer(), plain) }.getOrNull()

    /**
     * Signs the current account in again with its saved password after the server rejected its token.
     * A server refusal (401/403) blocks further attempts for 15 minutes; a saved login that now belongs
     * to a different user, or that can no longer be read, is dropped from the account.
     */
    suspend fun signInAgain(): EmbyReSignInResult = signInAgainLock.withLock {
        val account = currentAccount() ?: return@withLock EmbyReSignInResult.NotSignedIn
        // Checked after taking the lock, so a caller that waited sees what an earlier attempt left
        // behind.
        if (!isRejected(account)) return@withLock EmbyReSignInResult.AlreadySignedIn
        val sealed = account.credentialsSealed ?: return@withLock EmbyReSignInResult.NoSavedPassword
        val blockedUntil = clampBlock(account.reSignInBlockedUntilMs)
        if (now() < blockedUntil) return@withLock EmbyReSignInResult.Blocked(blockedUntil)

        // Failed means the saved login can't be read right now, so it is kept for a later try;
        // Unusable drops it below.
        val credentials = when (val opened = withContext(Dispatchers.IO) { openSealed(sealed) }) {
            is Unsealed.Opened -> decodeCredentials(opened.plain)
            Unsealed.Unusable -> null
            Unsealed.Failed -> return@withLock EmbyReSignInResult.SavedLoginUnavailable
        }
        if (credentials == null) {
            accounts.replaceEmbyIfCurrent(account, account.copy(credentialsSealed = null))
            return@withLock EmbyReSignInResult.NoSavedPassword
        }

        val fresh: EmbyAccount = try {
            authenticateDirect(account.serverUrl, credentials.login, credentials.password, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // Only 401 and 403 set the block; other HTTP errors leave retries open.
            if (e.code() != 401 && e.code() != 403) return@withLock EmbyReSignInResult.ServerError
            // The server refused the saved password: hold off further attempts for 15 minutes.
            val until = now() + 900_000L
            accounts.setEmbyReSignInBlock(account, until)
            return@withLock EmbyReSignInResult.Refused(until)
        } catch (e: Exception) {
            return@withLock when {
                // Checked before IOException because TLS handshake failures are themselves
                // IOExceptions and would otherwise read as Unreachable.
                EmbyTls.isCertificateFailure(e) -> EmbyReSignInResult.CertificateFailed
                e is IOException -> EmbyReSignInResult.Unreachable
                else -> EmbyReSignInResult.ServerError
            }
        }

        // The saved login now signs in someone else: forget it rather than switch users.
        if (fresh.userId != account.userId) {
            accounts.replaceEmbyIfCurrent(account, account.copy(credentialsSealed = null))
            return@withLock EmbyReSignInResult.WrongUser
        }

        newEpoch()
        // Keeps the old username if the server returned a blank one and the old sealed login if
        // none came back, and clears any block.
        val committed = accounts.replaceEmbyIfCurrent(
            account,
            fresh.copy(
                username = fresh.username.ifBlank { account.username },
                credentialsSealed = fresh.credentialsSealed ?: sealed,
                reSignInBlockedUntilMs = 0L,
            ),
        )
        // The stored account changed while this ran, so the new token is not applied.
        if (!committed) return@withLock EmbyReSignInResult.Superseded
        accepted(fresh.accessToken)
        // Same token as before: the replace changes nothing visible, so reload explicitly.
        if (fresh.accessToken == account.accessToken) accounts.reloadEmby()
        EmbyReSignInResult.Ok
    }

    internal suspend fun authHeader(): String =
        "MediaBrowser Client=\"SolriVia\", Device=\"AndroidTV\", DeviceId=\"${accounts.deviceId()}\", Version=\"0.1.54\""

    /**
     * Reaches the server, authenticates and seals the credentials, but
     * saves nothing; the caller commits the returned account itself.
     */
    suspend fun verifyDirect(
        serverUrl: String,
        username: String,
        password: String,
        trust: EmbyCertTrust?,
    ): EmbyAccount =
        authenticateDirect(serverUrl, username, password, trust)
            .also { accepted(it.accessToken) }

    private suspend fun authenticateDirect(
        serverUrl: String,
        username: String,
        password: String,
        trust: EmbyCertTrust?,
    ): EmbyAccount {
            val base = normalizeServer(serverUrl)
        // A trust verdict for this origin wins; otherwise fall back to
        // whatever is already pinned for this base.
        val pin = trust?.takeIf { it.origin == EmbyTls.origin(base) } ?: storedTrustFor(base)
        // With a pin, requests go through the pinned session; without one, through the default
        // session.
        val session = if (pin != null) pinnedApi(base, pin) else api(base)

            val response = session.authenticateByName(
                authHeader(),
                EmbyAuthRequest(username, password),
            )
            // Any missing user, token or user id throws before sealing, so no account is built
            // from a partial reply.
            val user = response.user ?: throw IllegalStateException("Server returned no user")
            if (response.accessToken.isBlank()) {
                throw IllegalStateException("Server returned no access token")
            }
            if (user.id.isBlank()) throw IllegalStateException("Server returned no user id")

            // The credentials are sealed off the main thread and carried in
            // the account record.
            val sealed = withContext(Dispatchers.IO) { sealCredentials(username, password) }

            // login is the trimmed input, while username is the name the server reports.
            return EmbyAccount(
                serverUrl = base,
                userId = user.id,
                accessToken = response.accessToken,
                username = user.name,
                login = username.trim(),
                trustedCertOrigin = pin?.origin,
                trustedCertPin = pin?.pin,
                credentialsSealed = sealed,
            )
    }

    /** Verifies and saves in one step. */
    suspend fun loginDirect(
        serverUrl: String,
        username: String,
        password: String,
        trust: EmbyCertTrust? = null,
    ): EmbyAccount {
        val account = verifyDirect(serverUrl, username, password, trust)
        accounts.saveEmby(account)
        return account
    }

    // -- Emby Connect ---------------------------------------------------

    suspend fun connectAuthenticate(nameOrEmail: String, password: String): ConnectAuth {
            val auth = connect().authenticate(application, nameOrEmail, password)
            // Both token and user are required here, so an auth returned from this method always
            // carries a user for the later server and exchange calls.
            if (auth.accessToken.isBlank() || auth.user == null) {
                throw IllegalStateException("Emby Connect sign-in failed")
        }
        return auth
    }

    /**
     * An auth without a user sends an empty id.
     */
    suspend fun connectServers(auth: ConnectAuth): List<ConnectServer> =
            connect().servers(application, auth.accessToken, auth.user?.id ?: "")

    suspend fun connectExchange(
        serverAddress: String,
        accessKey: String,
        auth: ConnectAuth,
        trust: EmbyCertTrust? = null,
    ): EmbyAccount {
            val base = normalizeServer(serverAddress)
        // A trust verdict for this origin wins; otherwise fall back to
        // whatever is already pinned for this base.
        val pin = trust?.takeIf { it.origin == EmbyTls.origin(base) } ?: storedTrustFor(base)
        val session = if (pin != null) pinnedApi(base, pin) else api(base)

            val exchange = session.connectExchange(accessKey, "json", auth.user?.id ?: "")
            if (exchange.accessToken.isBlank()) {
                throw IllegalStateException("Connect exchange failed against $base")
            }
            if (exchange.localUserId.isBlank()) {
                throw IllegalStateException("Connect exchange returned no user id")
            }

            // The display name prefers the Connect user's name. If that is blank, it reuses the
            // current Emby account's name, but only when the active Connect session is for this
            // same Connect user. Otherwise it is empty.
            val account = EmbyAccount(
                serverUrl = base,
                userId = exchange.localUserId,
                accessToken = exchange.accessToken,
                username = auth.user?.name?.takeIf { it.isNotBlank() }
                    ?: accounts.currentConnectSession()
                        ?.takeIf { it.userId == auth.user?.id }
                        ?.let { accounts.currentEmby()?.username }
                    ?: "",
                trustedCertOrigin = pin?.origin,
                trustedCertPin = pin?.pin,
            )
            // A Connect session is saved only when the Connect user id is non-blank; otherwise
            // null goes to saveEmby.
            val connect = auth.user?.id?.takeIf { it.isNotBlank() }?.let {
                ConnectSession(it, auth.accessToken)
            }
        // The token is accepted before the account is saved, the same order verifyDirect uses.
        accepted(account.accessToken)
        accounts.saveEmby(account, connect)
        return account
    }

    // ---- Emby Connect (PIN device code) --------------------------------------

    /** Start Emby Connect PIN sign-in for this device; fails if no PIN comes back. */
    suspend fun connectCreatePin(): ConnectPin {
        val deviceId = accounts.deviceId()
        val p = connect().createPin(application, deviceId)
        // A blank PIN throws IllegalStateException instead of being returned.
        check(p.pin.isNotBlank()) { "Emby Connect returned no PIN" }
        return p
    }

    /** Poll the status of [pin]. */
    suspend fun connectPinStatus(pin: ConnectPin): ConnectPin =
        connect().pinStatus(application, pin.deviceId, pin.pin)

    /** Exchange the PIN for an Emby Connect access token + user. */
    suspend fun connectPinAuthenticate(pin: ConnectPin): ConnectAuth {
        // Uses the device id stored in the PIN, so it matches the one the PIN was created with.
        val a = connect().pinAuthenticate(application, pin.deviceId, pin.pin)
        // Both token and user id must be non-blank; otherwise this throws IllegalStateException.
        check(a.accessToken.isNotBlank() && a.userId.isNotBlank()) { "PIN authentication failed" }
        return ConnectAuth(a.accessToken, ConnectUser(a.userId))
    }

    // ---- browse query helpers + core calls -------------------------------------

    /** Append sort + rich filters (Unwatched/Years/rating/favorites/genre) to a query map. */
    private fun applyBrowse(map: MutableMap<String, String>, filter: EmbyBrowseFilter, genreId: String?) {
        map["SortBy"] = filter.sortBy
        map["SortOrder"] = if (filter.sortDescending) "Descending" else "Ascending"
        // Years are comma-joined, e.g. [2019, 2020] gives "2019,2020"; the key is omitted when the
        // list is empty.
        if (filter.years.isNotEmpty()) map["Years"] = filter.years.joinToString(",")
        filter.minCommunityRating?.let { map["MinCommunityRating"] = it.toString() }
        // Watched states are mutually exclusive, but favorites combine with any of them, e.g.
        // UNWATCHED plus favoritesOnly gives "IsUnplayed,IsFavorite".
        val fl = buildList {
            when (filter.watched) {
                WatchedFilter.UNWATCHED -> add("IsUnplayed")
                WatchedFilter.IN_PROGRESS -> add("IsResumable")
                WatchedFilter.WATCHED -> add("IsPlayed")
                WatchedFilter.ALL -> Unit
            }
            if (filter.favoritesOnly) add("IsFavorite")
        }
        // With ALL and no favorites, Filters is left out entirely rather than sent empty.
        if (fl.isNotEmpty()) map["Filters"] = fl.joinToString(",")
        (genreId ?: filter.genreId)?.let { map["GenreIds"] = it }
    }

    suspend fun views(): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) { api(acc.serverUrl).views(acc.accessToken, acc.userId).items }
    }

    /** Checks the account's token against its server (with a pinned certificate if one is stored). */
    suspend fun verifyToken(account: EmbyAccount): EmbyAccount {
        val trust = EmbyTls.trustFor(account)
        // The pinned client is used only when a certificate is stored for this account; otherwise
        // the plain client is used.
        val api = if (trust == null) api(account.serverUrl) else pinnedApi(account.serverUrl, trust)
        // The result is discarded; if this call throws, accepted() is never reached, so only a
        // token the server answered for is recorded.
        api.views(account.accessToken, account.userId)
        accepted(account.accessToken)
        return account
    }

    /** The library's available Genres. */
    suspend fun genres(parentId: String, includeItemTypes: String): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) {
            api(acc.serverUrl).genres(
                acc.accessToken,
                mapOf(
                    "UserId" to acc.userId,
                    "ParentId" to parentId,
                    "IncludeItemTypes" to includeItemTypes,
                    "Recursive" to "true",
                    "SortBy" to "SortName",
                ),
            ).items
        }
    }

    /** A page of items under [parentId], searched recursively. */
    suspend fun itemsIn(
        parentId: String,
        includeItemTypes: String,
        startIndex: Int,
        limit: Int,
        genreId: String? = null,
        filter: EmbyBrowseFilter = EmbyBrowseFilter(),
    ): EmbyItemsPage {
        val acc = requireAccount()
        val params = buildMap<String, String> {
            put("ParentId", parentId)
            put("IncludeItemTypes", includeItemTypes)
            put("Recursive", "true")
            put("StartIndex", startIndex.toString())
            put("Limit", limit.toString())
            put("Fields", defaultFields)
            put("ImageTypeLimit", "1")
            // Runs after the base parameters, so a genreId argument takes precedence over
            // filter.genreId for GenreIds.
            applyBrowse(this, filter, genreId)
        }
        return guarded(acc) { itemsIn(acc, params) }
    }

    /** Latest movies across the server (newest first). */
    suspend fun latestMovies(limit: Int = 24): List<EmbyItem> = latest("Movie", limit)

    /** Latest series across the server (newest first). */
    suspend fun latestSeries(limit: Int = 24): List<EmbyItem> = latest("Series", limit)

    /**
     * No ParentId is sent, so this spans the whole server, newest DateCreated first.
     */
    private suspend fun latest(type: String, limit: Int): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) {
            api(acc.serverUrl).items(
                acc.accessToken,
                acc.userId,
                mapOf(
                    "IncludeItemTypes" to type,
                    "Recursive" to "true",
                    "SortBy" to "DateCreated",
                    "SortOrder" to "Descending",
                    "Limit" to limit.toString(),
                    "Fields" to defaultFields,
                    "ImageTypeLimit" to "1",
                ),
            ).items
        }
    }

    /** A filtered, sorted, paged view over the user's Series. */
suspend fun seriesList(
        startIndex: Int,
        limit: Int,
        filter: EmbyBrowseFilter = EmbyBrowseFilter(),
    ): EmbyItemsPage {
        val acc = requireAccount()
        // Mutable because applyBrowse adds the filter's entries after the map is built; the
        // collections and search maps stay read-only since nothing is added to them.
        val params = mutableMapOf(
            "IncludeItemTypes" to "Series",
            "Recursive" to "true",
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        // The base map sets no SortBy, so any ordering of the Series comes from what applyBrowse
        // writes; genreId is null, so no single-genre restriction is added here.
        applyBrowse(params, filter, genreId = null)
        return guarded(acc) { seriesListPage(acc, params) }
    }

    /** Emby collections (BoxSet items), one page sorted by title. */
suspend fun collections(
        startIndex: Int,
        limit: Int,
        descending: Boolean = false,
    ): EmbyItemsPage {
        val acc = requireAccount()
        // StartIndex and Limit pass through unchecked; to page, call again with startIndex +
        // limit, e.g. 0 then 50 for a limit of 50.
        val params = mapOf(
            "IncludeItemTypes" to "BoxSet",
            "Recursive" to "true",
            "SortBy" to "SortName",
            "SortOrder" to if (descending) "Descending" else "Ascending",
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        return guarded(acc) { loadCollections(this@EmbyClient, acc, params) }
    }

    /** Full-text search across the user's movies/series. One page. */
suspend fun searchItems(term: String, startIndex: Int, limit: Int): EmbyItemsPage {
        val acc = requireAccount()
        // The term is sent as given; movies and series come back mixed in one SortName order.
        val params = mapOf(
            "IncludeItemTypes" to "Movie,Series",
            "Recursive" to "true",
            "SearchTerm" to term,
            "SortBy" to "SortName",
            "SortOrder" to "Ascending",
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        return guarded(acc) { searchItemsPage(acc, params) }
    }

    /** Partially-watched videos that can be resumed. */
suspend fun resumeItems(limit: Int = 12): List<EmbyItem> {
        val acc = requireAccount()
        // There is no IncludeItemTypes or Recursive here; MediaTypes=Video is the only type
        // restriction.
        val params = mapOf(
            "Limit" to limit.toString(),
            "MediaTypes" to "Video",
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        return guarded(acc) { resumeItems(acc, params) }
    }

    /** Most-recently-played movies/episodes, newest first. Unlike [resumeItems] this
     *  includes finished titles. */
suspend fun recentlyPlayed(limit: Int = 12): List<EmbyItem> {
        val acc = requireAccount()
        // IsPlayed keeps finished titles, and DatePlayed descending puts the latest play first;
        // with the default limit of 12, only the twelve most recent come back.
        val params = mapOf(
            "IncludeItemTypes" to "Movie,Episode",
            "Recursive" to "true",
            "Filters" to "IsPlayed",
            "SortBy" to "DatePlayed",
            "SortOrder" to "Descending",
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        return guarded(acc) { recentlyPlayed(acc, params) }
    }

    /** Drops an item from the resume list. */
suspend fun removeFromResume(itemId: String) {
        val acc = requireAccount()
        guarded(acc) { removeFromResume(acc, itemId) }
    }

    /** Clears an item's played state. */
suspend fun markUnplayed(itemId: String) {
        val acc = requireAccount()
        guarded(acc) { markUnplayed(acc, itemId) }
    }

    suspend fun movies(
        startIndex: Int,
        limit: Int,
        filter: EmbyBrowseFilter,
    ): EmbyItemsPage {
        val acc = requireAccount()
        val params = mutableMapOf(
            "IncludeItemTypes" to "Movie",
            "Recursive" to "true",
            "StartIndex" to startIndex.toString(),
            "Limit" to limit.toString(),
            "Fields" to defaultFields,
            "ImageTypeLimit" to "1",
        )
        // Browse presentation honors the full EmbyBrowseFilter.
        applyBrowse(params, filter, genreId = null)
        return guarded(acc) { movies(acc, params) }
    }

    // ---- Browsing -------------------------------------------------------------

    /**
     * Next Up: the next unwatched episode per show the user is partway through.
     */
    suspend fun nextUp(limit: Int = 24): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) {
            nextUp(acc, limit)
        }
    }

    suspend fun episodes(seriesId: String): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) {
            loadEpisodes(this@EmbyClient, acc, seriesId)
        }
    }

    /** A single fully populated item. */
    suspend fun item(itemId: String): EmbyItem {
        val acc = requireAccount()
        return guarded(acc) {
            item(acc, itemId)
        }
    }

    /** The local trailers stored with a title. */
    suspend fun localTrailers(itemId: String): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) { localTrailers(acc, itemId) }
    }

    // ---- Media URLs -----------------------------------------------------------

    fun imageUrl(acc: EmbyAccount, item: EmbyItem, maxWidth: Int = 400): String? {
        // Without a Primary tag there is no image to ask for. The tag is passed so each image
        // version gets its own URL.
        val tag = item.imageTags["Primary"] ?: return null
        return "${acc.serverUrl}/emby/Items/${item.id}/Images/Primary" +
            "?maxWidth=$maxWidth&tag=$tag&quality=90&api_key=${acc.accessToken}"
    }

    /** The raw file, untouched (static stream). */
    fun streamUrl(acc: EmbyAccount, itemId: String): String =
        "${acc.serverUrl}/emby/Videos/$itemId/stream?static=true&api_key=${acc.accessToken}"

    // ---- Playback -------------------------------------------------------------

    /**
     * Ask Emby to describe how it will deliver [itemId], start a session and return
     * the URL to hand to the player.
     *
     * [quality] is the cap the viewer chose in the player; [EmbyQuality.ORIGINAL] by default.
     */
    suspend fun startPlayback(
        itemId: String,
        startPositionMs: Long,
        quality: EmbyQuality = EmbyQuality.ORIGINAL,
    ): EmbySession {
        val acc = requireAccount()
        val request = EmbyPlayback.request(acc.userId, startPositionMs, quality)
        val response: PlaybackInfoResponse = guarded(acc) {
            startPlaybackInfo(acc, itemId, request)
        }

        // Releases the session the server just opened, then fails with the given reason.
        // A failed stop report is swallowed so the server's reason, not a network error, is what
        // gets thrown.
        val releaseAndFail: suspend (String) -> Nothing = { reason ->
            this.releaseAndFail(response, acc, itemId, startPositionMs, reason)
        }

        // The server can refuse a title outright; fail with its reason.
        if (response.errorCode != null || response.mediaSources.isEmpty()) {
            // When the server sends an error code and no sources, the error code is reported.
            val reason = if (response.errorCode != null) "Server refused playback: ${response.errorCode}"
                         else "Server returned no media sources"
            // releaseAndFail returns Nothing, so everything below runs only with no error code and
            // at least one media source.
            releaseAndFail(reason)
        }

        // Read once, outside the loop. Every transcoding candidate is built with the same device
        // id.
        val deviceId = accounts.deviceId()
        // Work down the candidates. One whose stream URL cannot be built is skipped,
        // keeping its error for the final message.
        var selection: EmbySelection? = null
        var targetUrl: String? = null
        var lastProblem: String? = null
        // The first candidate that yields a URL wins, so the order from candidates decides the
        // method. It is never re-sorted here.
        for (sel in EmbyPlayback.candidates(response.mediaSources, quality)) {
            // Direct play reuses the static stream and adds the session and chosen source, so the
            // request is tied to this session.
            val url = if (sel.method == EmbyPlayMethod.DIRECT_PLAY) {
                "${streamUrl(acc, itemId)}&PlaySessionId=${response.playSessionId}&MediaSourceId=${sel.source.id}"
            } else {
                try {
                    EmbyPlayback.streamUrl(
                        raw = sel.url,
                        serverUrl = acc.serverUrl,
                        token = acc.accessToken,
                        itemId = itemId,
                        sourceId = sel.source.id,
                        playSessionId = response.playSessionId,
                        deviceId = deviceId,
                        hls = sel.method == EmbyPlayMethod.TRANSCODE,
                    )
                } catch (e: IllegalStateException) {
                    // Only the most recent failure survives. If several candidates fail, the final
                    // message names the last one tried.
                    lastProblem = e.message
                    continue
                }
            }
            selection = sel
            targetUrl = url
            break
        }
        val chosen = selection
        // Both are checked so the compiler can treat them as non-null after releaseAndFail. On
        // success they are always set together.
        if (chosen == null || targetUrl == null) {
            val reason = lastProblem
                ?: "Emby returned no compatible stream for this title. " +
                   "The server offered neither the file nor a conversion this player can use."
            releaseAndFail(reason)
        }

        val source = chosen.source
        // Emby's external subtitle URLs carry our own token, so they play directly.
        val subtitles = source.mediaStreams
            .filter { it.type.equals("Subtitle", ignoreCase = true) && it.isExternal }
            .mapNotNull { embySubtitle(acc, itemId, source.id, it) }
        // When transcoding, embedded subtitles in a usable format are offered once per stream index.
        val embedded = when (chosen.method) {
            EmbyPlayMethod.TRANSCODE -> source.mediaStreams
                .filter { it.type.equals("Subtitle", ignoreCase = true) && !it.isExternal && it.index >= 0 }
                .filter { subtitleFormat(it.codec, embedded = true) != null }
                .distinctBy { it.index }
                .map { EmbyEmbeddedSubtitle(it.index, it.language, subtitleLabel(it)) }
            else -> emptyList()
        }
        return EmbySession(
            url = targetUrl,
            playSessionId = response.playSessionId,
            mediaSourceId = source.id,
            subtitles = subtitles,
            playMethod = chosen.method,
            adaptiveHls = EmbyPlayback.usesAdaptiveAccess(targetUrl),
            embeddedSubtitles = embedded,
            mediaStreams = source.mediaStreams,
            itemId = itemId,
        )
    }

    /**
     * The subtitle format for [codec], or null when the player cannot use it.
     * MP4 text tracks (mov_text, tx3g) are only accepted as embedded tracks.
     */
    private fun subtitleFormat(codec: String?, embedded: Boolean): String? =
        when (codec?.lowercase(Locale.ROOT)) {
            "subrip", "srt" -> "srt"
            "webvtt", "vtt" -> "vtt"
            "ass", "ssa" -> "ass"
            "mov_text", "tx3g" -> if (embedded) "srt" else null
            else -> null
        }

    /** The display title, else the language, else a numbered fallback. */
    private fun subtitleLabel(st: EmbyMediaStream): String =
        st.displayTitle?.takeIf { it.isNotBlank() }
            ?: st.language?.takeIf { it.isNotBlank() }
            ?: "Subtitle ${st.index}"

    /**
     * An external subtitle as a track the player can load, or null when it has no
     * valid index or its format is not supported.
     */
    private fun embySubtitle(acc: EmbyAccount, itemId: String, sourceId: String, st: EmbyMediaStream): EmbySubtitle? {
        if (st.index < 0) return null
        // Passing embedded = false rejects mov_text and tx3g here. Those MP4 text tracks are
        // accepted only as embedded tracks.
        val format = subtitleFormat(st.codec, embedded = false) ?: return null
        // The trailing slash is trimmed to avoid a double slash before "/emby". The ids and token
        // are percent-encoded because they sit inside the path and query.
        val url = acc.serverUrl.trimEnd('/') + "/emby/Videos/" + Uri.encode(itemId) + "/" +
            Uri.encode(sourceId) + "/Subtitles/" + st.index + "/Stream." + format + "?api_key=" +
            Uri.encode(acc.accessToken)
        // The label falls back in order. For example, index 3 with a blank title and no language
        // becomes "Subtitle 3".
        return EmbySubtitle(url, st.language, subtitleLabel(st), format)
    }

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
        withContext(Dispatchers.IO) { loadEmbeddedSubtitleFile(cache, key) }?.let { return it }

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
                cache.existing(key)?.let { track to it }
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
        continuation.invokeOnCancellation(AwaitSubtitleFileCancel(this))
        enqueue(AwaitSubtitleFileCallback(continuation, this@EmbyClient, acc, startedAt, maxBytes, cache, key))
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
        embyHttp.trust = null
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
