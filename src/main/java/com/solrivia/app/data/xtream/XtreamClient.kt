/*
 * Signs users in to Xtream panels, fetches category, stream, series and EPG data, and builds
 * playback URLs from an account's base, username and password. Every panel request goes through
 * paced, which lets at most PANEL_MAX_IN_FLIGHT requests per base URL run at once and spaces their
 * starts by PANEL_MIN_GAP_MS. Retrofit services are cached per base in apiCache and shared by all
 * calls. Sign-in runs verify then verifyAt, which turn markup bodies, 401/403 refusals, auth flags
 * and inactive status into distinct exceptions; loginFirst tries servers in order and asks
 * signInFailure to pick one error when all fail. The companion holds stateless helpers for series
 * detail, durations, account status and auth-object bodies.
 */
package com.solrivia.app.data.xtream

import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import com.solrivia.app.core.CredentialsRejectedException
import com.solrivia.app.core.flexStrings
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.meta.MetaKind
import com.solrivia.app.data.meta.TitleCleaner
import java.net.HttpURLConnection.HTTP_FORBIDDEN
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okio.ByteString
import okio.ByteString.Companion.decodeHex
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Talks to Xtream panels: sign-in, catalog lists, EPG and playback URLs. */
class XtreamClient(
    private val http: OkHttpClient,
    internal val json: Json,
    private val accounts: AccountsStore,
    private val ipBypass: PanelIpBypass? = null,
) {
    /**
     * Keyed by base URL and guarded by synchronizing on the map itself, because api can be called
     * from coroutines on different threads.
     */
    private val apiCache = mutableMapOf<String, XtreamApi>()

    /**
     * Builds the Retrofit service once per base and reuses it after that; the "/" is appended
     * because Retrofit requires a base URL ending in a slash.
     */
    internal fun api(base: String): XtreamApi = synchronized(apiCache) {
        apiCache.getOrPut(base) {
            Retrofit.Builder().baseUrl("$base/").client(http)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build().create(XtreamApi::class.java)
        }
    }

    /** Per-panel concurrency permits and request start spacing. */
    private class PanelGate {
        /**
         * Holding a permit covers both the start spacing and the request itself, so at most
         * PANEL_MAX_IN_FLIGHT requests to one panel are in flight at any moment.
         */
        val permits = Semaphore(PANEL_MAX_IN_FLIGHT)
        /**
         * Serializes the read and update of lastStartAt so two coroutines cannot both see an old
         * start time and begin together.
         */
        val starts = Mutex()

        /**
         * Time in elapsedRealtime milliseconds; the initial 0 makes the first computed wait
         * negative, which coerceIn clamps to no wait.
         */
        @Volatile
        var lastStartAt = 0L
    }

    /**
     * One gate per base string, created on first use and kept for the client's lifetime; guarded
     * by synchronizing on the map.
     */
    private val gates = mutableMapOf<String, PanelGate>()

    internal val UTF8_BOM: ByteString = "".decodeHex()
    internal val WIDE_BOMS: List<ByteString> = listOf("feff".decodeHex(), "fffe".decodeHex(), "".decodeHex())

    private fun gateFor(base: String): PanelGate = synchronized(gates) {
        gates.getOrPut(base) { PanelGate() }
    }

    /** Caps per-panel concurrency and enforces a minimum gap between request starts. */
    private suspend fun <T> paced(base: String, block: suspend () -> T): T {
        val gate = gateFor(base)
        return gate.permits.withPermit {
            gate.starts.withLock {
                // Example: last start at 10_000 ms and now 10_100 gives 10_000 + 250 - 10_100 =
                // 150 ms to wait; once the gap has passed the result is negative and clamps to 0,
                // and it never exceeds PANEL_MIN_GAP_MS.
                val wait = (gate.lastStartAt + PANEL_MIN_GAP_MS - SystemClock.elapsedRealtime())
                    .coerceIn(0L, PANEL_MIN_GAP_MS)
                // The delay happens while holding the mutex, so queued requests for the same panel
                // start one by one, each at least the gap apart.
                if (wait > 0) delay(wait)
                // Stamped after the delay so the next request measures its gap from this request's
                // real start time.
                gate.lastStartAt = SystemClock.elapsedRealtime()
            }
            // Runs outside the mutex but inside the permit, so a slow request does not hold back
            // the next start, only the in-flight count.
            block()
        }
    }

    fun normalizeServer(input: String): String {
        val s = input.trim().trimEnd(*charArrayOf())
        return if (s.startsWith("http://") || s.startsWith("https://")) s else "http://$s"
    }

    /** True when a body failed as JSON but looks like an HTML page. */
    private fun isHtmlNotJson(e: SerializationException): Boolean =
        e.message?.contains("but had '<' instead") == true

    /**
     * Does not store the account; login and loginFirst do that. When ipBypass is set, the attempt
     * runs inside its covering call for this base.
     */
    suspend fun verify(server: String, username: String, password: String): XtreamAccount {
        val base = normalizeServer(server)
        val ip = ipBypass
        return if (ip == null) {
            verifyAt(base, username, password)
        } else {
            ip.covering(base) { verifyAt(base, username, password) }
        }
    }

    /** Signs in to one resolved base URL. */
    private suspend fun verifyAt(base: String, username: String, password: String): XtreamAccount {
        val env = try {
            // The handshake is paced like every other panel request.
            paced(base) { api(base).handshake(username, password) }
        } catch (e: SerializationException) {
            // The decoder met '<' where JSON was expected, meaning markup came back; that becomes
            // XtreamPanelUnreachableException, while any other decode error is rethrown unchanged.
            if (isHtmlNotJson(e)) {
                throw XtreamPanelUnreachableException(
                    "Couldn't reach the panel. Your network may be blocking it. " +
                        "Turn on the VPN, then sign in again.", e,
                )
            }
            throw e
        } catch (e: HttpException) {
            // Only a 401 or 403 whose body carries user_info.auth equal to 0 counts as wrong
            // credentials; every other HTTP error is rethrown, and signInFailure treats it as a
            // reachability problem.
            if (e.code() in REFUSAL_STATUSES && isRefusalBody(errorText(e))) {
                throw credentialsRejected()
            }
            throw e
        }
        // A body without user_info is an error, not a rejection.
        val info = env.userInfo ?: error("Panel returned no user_info")
        // Any auth value other than 1 counts as a rejection, including a missing flag if the
        // decoded model gives it another default.
        if (info.auth != 1) throw credentialsRejected()
        // Checked after the auth flag, so a refused sign-in reports credentials rather than
        // account status.
        inactiveReason(info.status, info.expDate, System.currentTimeMillis())?.let {
            throw XtreamAccountInactiveException(
                "This account is $it. Contact your provider to renew it."
            )
        }
        val format = if (info.allowedOutputFormats.isNotEmpty() && "" !in info.allowedOutputFormats) "" else ""
        // The account keeps the normalized base, so later requests and URLs use the
        // scheme-prefixed form.
        return XtreamAccount(server = base, username = username, password = password,
            liveFormat = format, allowedLiveFormats = info.allowedOutputFormats)
    }

    private fun credentialsRejected(): CredentialsRejectedException = CredentialsRejectedException(
        "The username or password was rejected. Check them and try again, or contact your provider.",
    )

    /** Raw error body, peeked; null when it is larger than [AUTH_OBJECT_MAX] bytes or unreadable. */
    private fun errorText(e: HttpException): String? = try {
        // peek reads from a copy of the buffer and leaves the body unread; request(AUTH_OBJECT_MAX
        // + 1) is true when more than 32768 bytes are available, so takeUnless drops large bodies,
        // and any failure falls to null.
        e.response()?.errorBody()?.source()?.peek()?.takeUnless { it.request(AUTH_OBJECT_MAX + 1) }?.readUtf8()
    } catch (_: Throwable) {
        null
    }

    /**
     * The label is trimmed, and the verified account is saved through upsertXtream before it is
     * returned.
     */
    suspend fun login(server: String, username: String, password: String, name: String = ""): XtreamAccount =
        verify(server, username, password).copy(label = name.trim()).also { accounts.upsertXtream(it) }

    /** Verifies each server in order until one signs in. */
    suspend fun loginFirst(servers: List<String>, username: String, password: String): XtreamAccount {
        // Failures are kept in server order, so the "first" picks in signInFailure point to the
        // earliest server that failed that way.
        val failures = mutableListOf<Exception>()
        for (endpoint in servers) {
            // Stops trying further servers once the caller is cancelled.
            currentCoroutineContext().ensureActive()
            val acc = try {
                verify(endpoint, username, password)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += e
                continue
            }
            // Only the first server that signs in is stored; the remaining servers are not tried.
            accounts.upsertXtream(acc)
            return acc
        }
        // Makes a cancelled caller see cancellation instead of a sign-in failure, including when
        // the list was empty.
        currentCoroutineContext().ensureActive()
        throw signInFailure(failures)
    }

    /**
     * Runs a fresh handshake on every call; nothing is cached.
     */
    suspend fun accountInfo(account: XtreamAccount): XtUserInfo {
        val env = paced(account.base) { api(account.base).handshake(account.username, account.password) }
        return env.userInfo ?: error("Panel returned no user_info")
    }

    suspend fun liveCategories(acc: XtreamAccount) = fetchCategories(acc, "get_live_categories")
    suspend fun vodCategories(acc: XtreamAccount) = fetchCategories(acc, "get_vod_categories")
    suspend fun seriesCategories(acc: XtreamAccount) = fetchCategories(acc, "get_series_categories")

    /**
     * Switches to the IO dispatcher and paces the request; fetchCategoriesPage receives this
     * client.
     */
    private suspend fun fetchCategories(acc: XtreamAccount, action: String): List<XtCategory> =
        withContext(Dispatchers.IO) { paced(acc.base) { fetchCategoriesPage(this, acc, action, json) } }

    /** Decodes a buffered list response [text]; a small object body is turned into its auth failure. */
    internal fun <T> decodeListBufferedOrInactive(text: String, element: KSerializer<T>): List<T> {
        // Bodies that start with '{' and are at most AUTH_OBJECT_MAX characters are checked for
        // user_info, since an object body cannot be the expected list.
        if (text.trimStart(*charArrayOf()).startsWith('{') && text.length <= AUTH_OBJECT_MAX) {
            // When authObjectException finds no user_info, decoding continues and the list
            // serializer then fails on the object.
            authObjectException(text)?.let { throw it }
        }
        return json.decodeFromString(ListSerializer(element), text)
    }

    /**
     * Entries whose id is 0 are dropped; seriesList and vodStreams do the same with their own id
     * fields.
     */
    suspend fun liveStreams(acc: XtreamAccount, categoryId: String?): List<XtLiveStream> =
        list(acc, "get_live_streams", categoryId, XtLiveStream.serializer()).filter { it.streamId != 0 }

    suspend fun vodStreams(acc: XtreamAccount, categoryId: String? = null): List<XtVodStream> =
        list(acc, "get_vod_streams", categoryId, XtVodStream.serializer()).filter { it.streamId != 0 }

    suspend fun seriesList(acc: XtreamAccount, categoryId: String? = null): List<XtSeries> =
        list(acc, "get_series", categoryId, XtSeries.serializer()).filter { it.seriesId != 0 }

    /**
     * Shared by the three list calls: switches to IO, paces the request and hands categoryId,
     * possibly null, to listPage.
     */
    private suspend fun <T> list(
        acc: XtreamAccount,
        action: String,
        categoryId: String?,
        element: KSerializer<T>,
    ): List<T> = withContext(Dispatchers.IO) {
        paced(acc.base) { listPage(this, acc, action, categoryId, json, element) }
    }

    /**
     * The body is read as a raw JsonElement because its episode layout varies; mapSeriesDetail
     * handles each shape.
     */
    suspend fun seriesInfo(acc: XtreamAccount, seriesId: Int): XtSeriesDetail {
        val el = paced(acc.base) {
            api(acc.base).seriesInfo(acc.username, acc.password, "get_series_info", seriesId)
        }
        return mapSeriesDetail(el)
    }

    /**
     * A body without info yields an empty XtVodInfoDetail instead of an error.
     */
    suspend fun vodInfo(acc: XtreamAccount, streamId: Int): XtVodInfoDetail =
        paced(acc.base) { api(acc.base).vodInfo(acc.username, acc.password, "get_vod_info", streamId) }.info
            ?: XtVodInfoDetail()

    /**
     * Uri.encode percent-escapes reserved characters, so a username or password containing '/'
     * cannot add extra path segments.
     */
    internal fun enc(value: String): String = Uri.encode(value)

    /** Decodes a value as Base64; never throws. */
    private fun cleanDecodeOrNull(s: String): String? {
        // Blank input counts as decodable and returns "", so empty descriptions never block
        // decoding.
        if (s.isBlank()) return ""
        // Base64.decode throws on malformed input; runCatching turns that into null.
        val text = runCatching {
            String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull() ?: return null
        if (text.isEmpty()) return null
        // Control characters other than newline and tab, or the replacement character left by
        // invalid UTF-8, mark the bytes as not text.
        if (text.any { (it.isISOControl() && it != '\n' && it != '\t') || it == '\uFFFD' }) return null
        val words = text.count { it.isLetterOrDigit() || it.isWhitespace() }
        // Accepted when the text has a space or at least 60% letters, digits or whitespace; e.g. a
        // 10-character result with 4 such characters scores 0.4 and is rejected.
        return if (' ' in text || words.toDouble() / text.length >= 0.6) text else null
    }

    /**
     * limit is passed to the panel to bound how many programmes come back.
     */
    suspend fun shortEpg(acc: XtreamAccount, streamId: Int, limit: Int = 2): List<EpgProgram> {
        val env = paced(acc.base) {
            api(acc.base).shortEpg(acc.username, acc.password, "get_short_epg", streamId, limit)
        }
        return decodeEpg(env.listings)
    }

    /** Fetches a channel's archive programme list. */
    suspend fun archiveEpg(acc: XtreamAccount, streamId: Int): List<EpgProgram> {
        val env = paced(acc.base) { api(acc.base).archiveEpg(acc.username, acc.password, streamId) }
        // nowSec is in seconds to match the listing timestamps that usableListing compares
        // against.
        return decodeEpg(env.listings, nowSec = System.currentTimeMillis() / 1000)
    }

    /** Resolves a ready-to-play programme URL, or null when the programme is outside the catch-up window. */
    suspend fun catchupUrl(acc: XtreamAccount, channel: XtLiveStream, program: EpgProgram): String? {
        // Checked before the handshake, so a programme outside the window costs no request.
        if (XtreamCatchup.window(channel, program, System.currentTimeMillis()) == null) return null
        // The handshake is needed only for the server timezone, which is passed as "" when the
        // panel omits it.
        val env = paced(acc.base) { api(acc.base).handshake(acc.username, acc.password) }
        return XtreamCatchup.url(acc, channel, program, System.currentTimeMillis(),
            serverTimezone = env.serverInfo?.timezone.orEmpty())
    }

    /**
     * Base64-decodes titles and descriptions only when every non-blank title decodes;
     * with [nowSec] set, keeps only listings usable for catch-up.
     */
    private fun decodeEpg(listings: List<XtEpgListing>, nowSec: Long? = null): List<EpgProgram> {
        // All or nothing: if any non-blank title fails to decode, no listing is decoded; an empty
        // or all-blank list also leaves everything raw.
        val decodable = listings.map { it.title }.filter { it.isNotBlank() }
            .let { it.isNotEmpty() && it.all { t -> cleanDecodeOrNull(t) != null } }

        // The catch-up filter runs before decoding, so dropped listings are never decoded.
        return listings
            .filter { nowSec == null || XtreamCatchup.usableListing(it, nowSec) }
            .map { l ->
                val title = if (decodable) cleanDecodeOrNull(l.title) ?: l.title else l.title
                // A description that fails to decode keeps its raw text even when titles were
                // decoded.
                val description = if (decodable) cleanDecodeOrNull(l.description)
                    ?: l.description else l.description
                // Seconds become milliseconds, e.g. a start of 3600 becomes 3_600_000; the result
                // is then ordered by start time.
                EpgProgram(
                    title = title,
                    description = description,
                    startMs = l.startTimestamp * 1000L,
                    stopMs = l.stopTimestamp * 1000L,
                )
            }
            .sortedBy { it.startMs }
    }

    /**
     * Lets liveStreamUrl pick the URL shape from the account's liveFormat, while liveRelayUrl
     * always builds the /live/ form.
     */
    fun liveUrl(acc: XtreamAccount, streamId: Int): String =
        liveStreamUrl(acc.base, acc.username, acc.password, streamId, acc.liveFormat, ::enc)

    fun liveRelayUrl(acc: XtreamAccount, streamId: Int): String =
        livePrefixedUrl(acc.base, acc.username, acc.password, streamId, acc.liveFormat, ::enc)

    /**
     * Builds /movie/user/pass/id.ext with the credentials encoded and the extension trimmed.
     */
    fun vodUrl(acc: XtreamAccount, streamId: Int, containerExtension: String): String =
        "${acc.base}/movie/${enc(acc.username)}/${enc(acc.password)}/$streamId." +
            containerExtension.trim().trimStart(*charArrayOf()).ifBlank { "" }

    /**
     * Same layout as vodUrl under /series/, keyed by episode id.
     */
    fun episodeUrl(acc: XtreamAccount, episodeId: Int, containerExtension: String): String =
        "${acc.base}/series/${enc(acc.username)}/${enc(acc.password)}/$episodeId." +
            containerExtension.trim().trimStart(*charArrayOf()).ifBlank { "" }

    /**
     * Holds no instance state, so these helpers can run without a client.
     */
    companion object {
        /** Largest body, in bytes, that is inspected as an auth object. */
        const val AUTH_OBJECT_MAX = 32768L

        const val INACTIVE_ACCOUNT_MESSAGE =
            "This account may have expired or been disabled. Check with your provider."

        /** Default inflight cap */
        const val PANEL_MAX_IN_FLIGHT = 2

        /** Minimum spacing, in ms.  */
        const val PANEL_MIN_GAP_MS = 250L

        /** Refusal statuses */
        private val REFUSAL_STATUSES = setOf(HTTP_UNAUTHORIZED, HTTP_FORBIDDEN)

        /** Picks the most telling failure after every server was tried. */
        fun signInFailure(failures: List<Exception>): Exception {
            // An empty list means no server was tried at all.
            if (failures.isEmpty()) {
                return IllegalStateException("This app has no server to sign in to. Contact your provider.")
            }
            // An inactive account wins over every other failure because the panel answered and
            // checked the account.
            failures.firstOrNull { it is XtreamAccountInactiveException }?.let { return it }
            // If any attempt failed for another reason, a reachability error is reported: an
            // existing unreachable exception first, else a new one wrapping the first such
            // failure; e.g. [rejected, IOException] gives a new unreachable exception caused by
            // the IOException.
            if (failures.any { it !is CredentialsRejectedException }) {
                failures.firstOrNull { it is XtreamPanelUnreachableException }?.let { return it }
                val cause = failures.first { it !is CredentialsRejectedException }
                return XtreamPanelUnreachableException(
                    "Couldn't reach the server. Check your internet connection, or turn on the VPN and try again.",
                    cause,
                )
            }
            // Reached only when every failure was a credentials rejection.
            return failures.first()
        }

        /** String value of [key]; "" when missing, not a primitive, or a literal "null". */
        private fun JsonObject.str(key: String): String =
            (this[key] as? JsonPrimitive)?.content?.takeUnless { it == "null" } ?: ""

        /** Numeric value of [key], truncated to an Int; 0 when missing or not numeric. */
        private fun JsonObject.int(key: String): Int =
            (this[key] as? JsonPrimitive)?.content?.trim()?.toDoubleOrNull()?.toInt() ?: 0

        /**
         * fallbackSeason is used when the episode's own season is missing or not positive.
         */
        private fun mapEpisode(obj: JsonObject, fallbackSeason: Int): XtEpisode {
            val info = obj["info"] as? JsonObject
            val season = obj.int("season").takeIf { it > 0 } ?: fallbackSeason
            val id = obj.int("")
            val title = obj.str("title")
            val episodeNum = obj.int("episode_num")
            val containerExtension = obj.str("container_extension")
            val plot = info?.str("plot") ?: ""
            val image = info?.str("movie_image") ?: ""
            // duration_secs wins when positive; otherwise the "duration" text is parsed, and a
            // missing info object gives 0.
            val duration = info?.int("duration_secs")?.takeIf { it > 0 }
                ?: hmsSeconds(info?.str("duration") ?: "")
            val video = XtStreamInfo.parse(info?.get("video"))
            val audio = XtStreamInfo.parse(info?.get("audio"))
            val releaseDates = listOf("releasedate", "release_date", "")
                .mapNotNull { key -> info?.str(key)?.takeIf { it.isNotBlank() } }
            return XtEpisode(id, title, season, episodeNum, containerExtension, plot, image, duration,
                video, audio, releaseDates)
        }

        /** Parses "m:ss" or "h:mm:ss" into seconds; 0 when malformed or out of range. */
        internal fun hmsSeconds(s: String): Int {
            val parts = s.trim().split(':')
            // Only two or three colon-separated fields are allowed.
            if (parts.size !in 2..3) return 0
            // The return inside map is a non-local return from hmsSeconds, so any non-numeric or
            // negative field makes the whole result 0.
            val nums = parts.map { p -> p.trim().toIntOrNull()?.takeIf { it >= 0 } ?: return 0 }
            // Seconds and, with three fields, minutes must be at most 59, while the leading field
            // is unbounded: "90:30" gives 5430 and "1:02:03" gives 3723.
            if (nums.last() > 59) return 0
            if (nums.size == 3 && nums[1] > 59) return 0
            // Summed in a Long so large hour counts cannot wrap; totals above Int.MAX_VALUE give
            // 0.
            val total = nums.fold(0L) { acc, n -> acc * 60 + n }
            return if (total <= Int.MAX_VALUE) total.toInt() else 0
        }

        /** Maps a get_series_info body; episodes may come keyed by season, as one flat list, or as nested lists. */
        internal fun mapSeriesDetail(el: JsonElement): XtSeriesDetail {
            // jsonObject throws when the root is not an object.
            val root = el.jsonObject
            val info = root["info"] as? JsonObject
            val bySeason = mutableMapOf<Int, MutableList<XtEpisode>>()

            // Episodes with id 0 are skipped, and each one is filed under its own season field
            // when that is positive, which can differ from the season passed in.
            fun addAll(arr: JsonArray, season: Int) {
                for (e in arr) {
                    val o = e as? JsonObject ?: continue
                    val ep = mapEpisode(o, season)
                    if (ep.id != 0) bySeason.getOrPut(ep.season) { mutableListOf() }.add(ep)
                }
            }

            when (val eps = root["episodes"]) {
                is JsonObject -> {
                    for ((key, value) in eps) {
                        // A non-numeric key gives fallback season 0, so episodes without their own
                        // season land under 0.
                        val season = key.trim().toIntOrNull() ?: 0
                        (value as? JsonArray)?.let { addAll(it, season) }
                    }
                }
                is JsonArray -> {
                    // A first element that is an object means one flat list, all filed under
                    // season 1; otherwise each inner array is a season numbered by index from 1.
                    if (eps.firstOrNull() is JsonObject) {
                        addAll(eps, 1)
                    } else {
                        eps.forEachIndexed { i, seasonEl -> (seasonEl as? JsonArray)?.let { addAll(it, i + 1) } }
                    }
                }
                else -> {}
            }
            // Episodes are ordered by number within each season; the sort is stable, so equal
            // numbers keep body order.
            bySeason.values.forEach { if (it.size > 1) it.sortBy { ep -> ep.episodeNum } }

            val name = info?.str("name") ?: ""
            val plot = info?.str("plot") ?: ""
            val cover = info?.str("cover") ?: ""
            // toSortedMap orders seasons ascending, whatever order the body used.
            val episodes = bySeason.toSortedMap()
            val backdrops = flexStrings(info?.get("backdrop_path"))
            // Falls back to the actors field when cast is empty.
            val cast = flexStrings(info?.get("cast")).ifEmpty { flexStrings(info?.get("actors")) }
            val directors = flexStrings(info?.get("director"))
            val genre = flexStrings(info?.get("genre")).joinToString(", ")
            // releaseDate is read first; release_date is used only when it is blank.
            val releaseDate = (info?.str("releaseDate") ?: "").ifBlank { info?.str("release_date") ?: "" }
            val tmdbId = TitleCleaner.parseTmdbId(info?.str(""), MetaKind.TV)
                ?: TitleCleaner.parseTmdbId(info?.str(""), MetaKind.TV)
            return XtSeriesDetail(name, plot, cover, episodes, backdrops, cast, directors, genre, releaseDate, tmdbId)
        }

        fun liveStreamUrl(
            base: String,
            user: String,
            pass: String,
            streamId: Int,
            format: String,
            enc: (String) -> String,
        ): String = if (format.equals("", ignoreCase = true)) {
            livePrefixedUrl(base, user, pass, streamId, format, enc)
        } else {
            "$base/${enc(user)}/${enc(pass)}/$streamId"
        }

        fun livePrefixedUrl(
            base: String,
            user: String,
            pass: String,
            streamId: Int,
            format: String,
            enc: (String) -> String,
        ): String = "$base/live/${enc(user)}/${enc(pass)}/$streamId.$format"

        /** Lower-cased non-active status, "expired" when past [expDate] (seconds), else null. */
        fun inactiveReason(status: String, expDate: Long, nowMs: Long): String? {
            val s = status.trim()
            // Any non-empty status other than Active, in any case, is returned lower-cased, e.g.
            // "Banned" becomes "banned" in verifyAt's message.
            if (s.isNotEmpty() && !s.equals("Active", ignoreCase = true)) {
                return s.lowercase(Locale.ROOT)
            }
            // expDate 0 means no expiry; the comparison is inclusive, so expDate 1000 with nowMs
            // 1_000_000 already counts as expired.
            if (expDate > 0L && expDate <= nowMs / 1000L) return "expired"
            return null
        }

        /** True when [body] is a panel answer with user_info.auth equal to 0. */
        internal fun isRefusalBody(body: String?): Boolean {
            if (body == null) return false
            // Any parse failure gives false; auth as the string "0" or the number 0 both match
            // because content is compared as text.
            return runCatching {
                val userInfo = (Json.parseToJsonElement(body) as? JsonObject)?.get("user_info") as? JsonObject
                val auth = userInfo?.get("auth") as? JsonPrimitive
                auth?.contentOrNull?.trim()?.toIntOrNull() == 0
            }.getOrDefault(false)
        }

        /** The failure an object body with user_info stands for, or null when it has none. */
        fun authObjectException(rawJson: String): Throwable? = runCatching {
            val userInfo = (Json.parseToJsonElement(rawJson) as? JsonObject)?.get("user_info") as? JsonObject
            userInfo?.let {
                val auth = (it["auth"] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull()
                // Only a numeric auth other than 1 means rejected credentials; a user_info with
                // auth 1, or with no numeric auth, is reported as an inactive account.
                if (auth != null && auth != 1) {
                    CredentialsRejectedException(
                        "This account's sign-in was rejected. Check the username and password, or contact your provider.",
                    )
                } else {
                    XtreamAccountInactiveException(INACTIVE_ACCOUNT_MESSAGE)
                }
            }
        }.getOrNull()
    }
}
