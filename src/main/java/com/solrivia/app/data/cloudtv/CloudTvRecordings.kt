package com.solrivia.app.data.cloudtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * CloudTV cloud-DVR — list recordings + playback URLs.
 *
 * The recordings live inside `customers/<acct>/<password>.json`, with each
 * recording's media under its "url" field. To get a list we run this sequence:
 *  1. GET authorize/encrypt.php?CID=<customerPath><millis>      -> CID1
 *  2. GET authorize/login.php?CID=<CID1>                        -> CID2 (session token)
 *  3. GET authorize/encrypt.php?CID=path=<customerPath>~token=<CID2> -> CID3
 * Then `cloudtv.akamaized.net/getfile.php?CID=<CID3>&time=<sec>` returns
 * the recordings array.
 *
 * Playback URLs are signed through [CloudTvClient.signAkamaiUrl].
 */
class CloudTvRecordings(
    private val http: OkHttpClient,
    private val json: Json,
    private val client: CloudTvClient,
    private val config: CloudTvConfig,
    /** This CPE's own tenant host; the setCloudPVR API lives here. */
    private val webApiLocation: String,
    /** This CPE's own account + password — they scope both list() and schedule() to this box. */
    private val userId: String,
    private val password: String,
) {

    /** Can list this CPE's own past recordings. */
    val canList: Boolean get() = userId.isNotBlank() && password.isNotBlank()

    /** Can schedule a new recording (needs the CPE tenant + login too). */
    val canSchedule: Boolean get() = canList && webApiLocation.isNotBlank()

    data class Snapshot(
        /** Past recordings with a media file — playable. */
        val recorded: List<CtRecording>,
        /** Everything else: rows without a url or not yet ended — shown as "Scheduled", never played. */
        val scheduled: List<CtRecording>,
        val storage: CtStorage,
    )

    suspend fun list(): Snapshot = withContext(Dispatchers.IO) {
        require(canList) { "recordings need account credentials" }
        val customer = customerPath()

        // Step 1: GET authorize/encrypt.php with the customer path followed by a millisecond nonce.
        val r1 = getString(authorizeUrl("$customer${System.currentTimeMillis()}"))
        val res = readCid(r1)
        // Step 2: GET authorize/login.php?CID=<resource> — returns the session token.
        val r2 = getString(loginUrl(res))
        val token = readCid(r2)
        // Step 3: GET authorize/encrypt.php?CID=path=<customer>~token=<session>
        val r3 = getString(authorizeUrl("path=$customer~token=$token"))
        val getfileToken = readCid(r3)
        // Step 4: GET cloudtv.akamaized.net/getfile.php?CID=<getfileToken>&time=<sec>
        val user = decodeUser(getString(getFileUrl(getfileToken)))

        // Ended recordings with a media url play; the rest get split out as "Scheduled".
        val now = nowSec()
        val (recorded, scheduled) = user.recordings.partition { it.url.isNotBlank() && it.utEnd in 1..<now }
        Snapshot(
            recorded = recorded.sortedByDescending { it.utStart },
            scheduled = scheduled.sortedBy { it.utStart },
            storage = user.storage,
        )
    }

    suspend fun playbackUrl(rec: CtRecording): String? {
        if (rec.url.isBlank()) return null
        return client.signAkamaiUrl(rec.url)
    }

    /** Outcome of a schedule request. `Scheduled` = created; `NotApproved` = refused
     *  by the server ("Not Approved"); `Failed` = other/network. */
    sealed interface ScheduleResult {
        object Scheduled : ScheduleResult
        object NotApproved : ScheduleResult
        data class Failed(val message: String) : ScheduleResult
    }

    private fun webApiHttp(): String =
        webApiLocation.trimEnd(*charArrayOf())

    /**
     * Schedule a recording for [programName] on [channelId] between [startSec] and
     * [endSec] (unix seconds). [DVR_OFFSET_SEC] is subtracted from the start and added
     * to the end here, so the caller passes the EPG program's own start/end. No stream
     * id needed (channel id is enough). `userid` / `password` are this CPE's tenant
     * credentials scoping the schedule to this box.
     */
    suspend fun schedule(channelId: Int, programName: String, startSec: Long, endSec: Long): ScheduleResult {
        if (!canSchedule) return ScheduleResult.Failed("Re-add this CloudTV account to enable recording.")
        val url = "${webApiHttp()}/device/setCloudPVR".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userId)
            .addQueryParameter("password", password)
            .addQueryParameter("channel_id", channelId.toString())
            .addQueryParameter("progam_name", programName)
            .addQueryParameter("ut_start", (startSec - DVR_OFFSET_SEC).toString())
            .addQueryParameter("ut_end", (endSec + DVR_OFFSET_SEC).toString())
            .addQueryParameter("cmsService", config.cms)
            .addQueryParameter("crmService", config.crm)
            .build()
        return runCatching {
            val text = getString(url).trim().trim(*charArrayOf())
            if (text.equals("Not Approved", ignoreCase = true)) ScheduleResult.NotApproved
            else ScheduleResult.Scheduled
        }.getOrElse { ScheduleResult.Failed(it.message ?: "Couldn't schedule the recording") }
    }

    /** Delete a scheduled recording by its `pvr_id` (`/device/deleteCloudPVR`, by item_id). */
    suspend fun delete(pvrId: Long): Boolean {
        if (!canSchedule) return false
        val url = "${webApiHttp()}/device/deleteCloudPVR".toHttpUrl().newBuilder()
            .addQueryParameter("userid", userId)
            .addQueryParameter("password", password)
            .addQueryParameter("item_id", pvrId.toString())
            .addQueryParameter("cmsService", config.cms)
            .addQueryParameter("crmService", config.crm)
            .build()
        return runCatching { getString(url); true }.getOrDefault(false)
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private suspend fun getString(url: okhttp3.HttpUrl): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            resp.body?.string() ?: error("empty body")
        }
    }

    private fun authorizeUrl(cid: String): okhttp3.HttpUrl =
        "https://authorize.akamaized.net/encrypt.php?CID=$cid&time=${nowSec()}".toHttpUrl()

    private fun loginUrl(resource: String): okhttp3.HttpUrl =
        "https://authorize.akamaized.net/login.php?CID=$resource&time=${nowSec()}".toHttpUrl()

    private fun getFileUrl(cid: String): okhttp3.HttpUrl =
        "https://cloudtv.akamaized.net/getfile.php?CID=$cid&time=${nowSec()}".toHttpUrl()

    /** encrypt.php/login.php return a JSON object whose only property is the CID,
     *  with an EMPTY property name — `{ "": "<cid>" }`. */
    private fun readCid(body: String): String {
        val obj = json.parseToJsonElement(body).jsonObject
        return obj[""]?.jsonPrimitive?.content
            ?: error("no CID in response")
    }

    private fun decodeUser(body: String): CtUser {
        // getfile.php may wrap payload in a quoted string layer — unwrap it.
        val outer: String =
            runCatching { json.decodeFromString(String.serializer(), body) }.getOrDefault(body)
        val root = json.parseToJsonElement(outer).jsonObject
        val recordings = (root["recordings"] as? JsonArray)
            ?.mapNotNull { runCatching { json.decodeFromJsonElement(CtRecording.serializer(), it) }.getOrNull() }
            ?: emptyList()
        val storage = (root["storage"] as? JsonObject)
            ?.let { runCatching { json.decodeFromJsonElement(CtStorage.serializer(), it) }.getOrNull() }
            ?: CtStorage()
        return CtUser(recordings, storage)
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun customerPath(): String {
        val a = alnum(userId).toCharArray().joinToString("/")
        val b = alnum(password)
        return "/${config.ims}/customers/$a/$b.json"
    }

    // Only [a-z][A-Z][0-9]; no underscores/dots/dashes.
    private fun alnum(s: String): String = s.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' }

    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    // Padding applied before the start and after the end of a scheduled recording.
    private companion object {
        @Deprecated("Applied internally by schedule()")
        const val DVR_OFFSET_SEC = 120L
    }
}
