package com.solrivia.app.data.cloudtv

import android.os.SystemClock
import com.solrivia.app.core.CredentialsRejectedException
import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexLong
import com.solrivia.app.data.accounts.CloudTvAccount
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

private const val NOT_ACTIVATED =
    "This CloudTV account has not been activated yet. Ask your provider to activate it."

/**
 * Whether [e] is CloudTV refusing the request (refused login, device limit, rejected
 * credentials) rather than a transport failure.
 */
fun isCloudTvRefusal(e: Throwable): Boolean =
    e is CloudTvRefusalException
        || e is DeviceLimitException
        || e is CredentialsRejectedException

/** Throws a [CloudTvRefusalException] carrying [message] unless [ok]. */
private fun refuse(ok: Boolean, message: () -> String) {
    // The message lambda runs only on refusal, so a passing check never builds the text.
    if (!ok) throw CloudTvRefusalException(message())
}

/**
 * The device lease this box holds on a CloudTV account, through the tenant's device API under
 * `{web_api_location}/device/` (the base the cloud-DVR calls use): `getDevices`, `setDevice` and
 * `deleteDevice`, each scoped by the account's credentials and CMS/CRM slugs.
 *
 * The plan allows [Access.limit] devices at once. Playing takes the box's own row (uuid
 * [deviceId]); Multi-Screen takes extra rows beside it (see [holdExtraSlots]). Every row is leased
 * for a [LEASE_SEC] window and renewed before it runs out, so a box that disappears frees its
 * screens on its own.
 */
class CloudTvNativeSession(
    private val http: OkHttpClient,
    private val json: Json,
    private val account: CloudTvAccount,
    /** This box's stable uuid ([com.solrivia.app.data.accounts.AccountsStore.deviceId]). */
    private val boxId: suspend () -> String,
    private val model: String,
    private val type: String,
    private val appVersion: String,
    /** Monotonic milliseconds; server time is estimated from it between calls. */
    internal val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    /** What the last lease of the box's own row granted: the server clock then, and the plan's
     *  device limit. */
    class Access(
        val serverSec: Long,
        /** [elapsedMs] when [serverSec] was read. */
        val checkedAt: Long,
        val limit: Int,
    )

    /** Outcome of [settleOwnRows]. */
    internal class Slots(
        /** The box's own row is no longer listed: another device removed it. */
        val mainGone: Boolean,
        /** Other devices alone use up the plan. */
        val othersFill: Boolean,
        /** The other devices, for the device-limit dialog. */
        val others: List<RegisteredDevice>,
        /** Every extra row asked for was approved. */
        val confirmed: Boolean,
        /** Extra rows now held. */
        val extras: Int,
    ) {
        fun limitMessage(limit: Int): String = limitText(limit)
    }

    private class Reply(
        val status: String,
        val limit: Int,
        val serverSec: Long,
        val devices: List<RegisteredDevice>,
    )

    /** Serialises every lease change of this session. */
    internal val mutex = Mutex()

    /** The current lease of the box's own row; null until leased or after it was lost. */
    internal var access: Access? = null

    /** Bumped by every Multi-Screen hold, so a late release of an older hold is ignored. */
    internal var extraGeneration = 0L

    /** Extra rows this session registered. */
    private var extrasHeld = 0

    @Volatile private var signedOut = false

    internal suspend fun deviceId(): String = boxId()

    /** Fails once the session was signed out; the registry hands out a new one. */
    internal fun checkCurrent() {
        check(!signedOut) { "CloudTV account was signed out or changed. Open the account again." }
    }

    /**
     * Leases this box's row for the screen, renewing it when half the window has passed, and
     * returns the lease. Throws [DeviceLimitException] with the registered devices when the plan's
     * limit is reached.
     */
    suspend fun hold(): Access = mutex.withLock {
        checkCurrent()
        access?.let { if (elapsedMs() - it.checkedAt < LEASE_SEC * 1000 / 2) return@withLock it }
        val listed = call("getDevices")
        val id = deviceId()
        val reply = call(
            "setDevice",
            "uuid" to id,
            "model" to model,
            "type" to type,
            "app_version" to appVersion,
            "ut_start" to listed.serverSec.toString(),
            "ut_end" to (listed.serverSec + LEASE_SEC).toString(),
        )
        if (!reply.status.equals(APPROVED, ignoreCase = true)) {
            access = null
            val others = reply.devices.filter { !isOwn(it.uuid, id) }
            throw DeviceLimitException(reply.limit, others, limitText(reply.limit))
        }
        Access(reply.serverSec, elapsedMs(), reply.limit).also { access = it }
    }

    /** The plan's device count and how many other devices hold a live lease. */
    suspend fun screenSlots(): ScreenSlots {
        val reply = call("getDevices")
        val id = deviceId()
        return ScreenSlots(reply.limit, reply.devices.count { !isOwn(it.uuid, id) && it.leaseLeftSec > 0 })
    }

    /** The account's devices other than this box and its Multi-Screen rows. */
    suspend fun otherDevices(): List<RegisteredDevice> {
        val id = deviceId()
        return call("getDevices").devices.filter { !isOwn(it.uuid, id) }
    }

    /** Removes the device [uuid] from the account, freeing its screen. */
    suspend fun removeDevice(uuid: String) {
        call("deleteDevice", "uuid" to uuid)
    }

    /**
     * Renews the box's own row and settles its extra rows for the window [startSec]..[endSec]:
     * up to [count] extras while the plan's [limit] leaves room, dropping the rest.
     */
    internal suspend fun settleOwnRows(
        deviceId: String,
        startSec: Long,
        endSec: Long,
        limit: Int,
        count: Int,
    ): Slots {
        val listed = call("getDevices")
        val others = listed.devices.filter { !isOwn(it.uuid, deviceId) && it.leaseLeftSec > 0 }
        val mainGone = listed.devices.none { it.uuid == deviceId }
        val othersFill = others.size >= limit
        if (mainGone || othersFill) return Slots(mainGone, othersFill, others, false, 0)
        var confirmed = renew(deviceId, startSec, endSec)
        // The box's own row takes one screen; the extras share what the others leave.
        val room = (limit - others.size - 1).coerceAtLeast(0)
        val wanted = minOf(count, room)
        var held = 0
        for (i in 1..wanted) {
            if (renew(extraId(deviceId, i), startSec, endSec)) held = i else { confirmed = false; break }
        }
        for (i in held + 1..maxOf(extrasHeld, held)) call("deleteDevice", "uuid" to extraId(deviceId, i))
        extrasHeld = held
        return Slots(false, false, others, confirmed, held)
    }

    /** Hands back every extra row. */
    internal suspend fun dropExtras() {
        val id = deviceId()
        for (i in extrasHeld downTo 1) call("deleteDevice", "uuid" to extraId(id, i))
        extrasHeld = 0
    }

    /**
     * Hands back the extra rows held under [generation], unless a newer hold replaced it or
     * [shouldRelease] calls it off. Returns false when the server could not be told.
     */
    suspend fun releaseExtras(generation: Long, shouldRelease: suspend () -> Boolean): Boolean =
        mutex.withLock {
            if (generation != extraGeneration || !shouldRelease()) return@withLock true
            runCatching { dropExtras() }.isSuccess
        }

    /** Releases this box's rows when [shouldRelease] still agrees under the lock. */
    suspend fun releaseDevice(shouldRelease: suspend () -> Boolean) {
        mutex.withLock {
            if (access == null || !shouldRelease()) return@withLock
            deleteOwnRows()
        }
    }

    /** Releases this box's rows and retires the session. */
    suspend fun signOut() {
        signedOut = true
        mutex.withLock { deleteOwnRows() }
    }

    private suspend fun deleteOwnRows() {
        val id = deviceId()
        dropExtras()
        access = null
        // The row may already be gone (removed from another device); that is the goal anyway.
        runCatching { call("deleteDevice", "uuid" to id) }
    }

    private suspend fun renew(uuid: String, startSec: Long, endSec: Long): Boolean = call(
        "setDevice",
        "uuid" to uuid,
        "model" to model,
        "type" to type,
        "app_version" to appVersion,
        "ut_start" to startSec.toString(),
        "ut_end" to endSec.toString(),
    ).status.equals(APPROVED, ignoreCase = true)

    private fun isOwn(uuid: String, id: String) = uuid == id || uuid.startsWith("$id$EXTRA_MARK")

    private fun extraId(id: String, index: Int) = "$id$EXTRA_MARK$index"

    /** One device API call; refusals of the account surface as refusal exceptions. */
    private suspend fun call(op: String, vararg params: Pair<String, String>): Reply = withContext(Dispatchers.IO) {
        val url = "${account.webApiLocation.trim().trimEnd('/')}/device/$op".toHttpUrl().newBuilder()
            .addQueryParameter("userid", account.userId)
            .addQueryParameter("password", account.password)
            .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
            .addQueryParameter("cmsService", account.cms)
            .addQueryParameter("crmService", account.crm)
            .build()
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.code == 401 || resp.code == 403) {
                throw CredentialsRejectedException("CloudTV refused this account's user name or password.")
            }
            if (!resp.isSuccessful) throw IOException("CloudTV device service answered HTTP ${resp.code}")
            val body = json.decodeFromString(DeviceReply.serializer(), resp.peekBody(1024L * 1024).string())
            refuse(body.limit > 0) { NOT_ACTIVATED }
            Reply(
                status = body.status,
                limit = body.limit,
                serverSec = body.serverTime,
                devices = body.devices.map {
                    RegisteredDevice(it.uuid, it.model, it.type, it.ip, it.appVersion, it.leaseLeft)
                },
            )
        }
    }

    @Serializable
    private class DeviceReply(
        val status: String = "",
        @Serializable(with = FlexInt::class) val limit: Int = 0,
        @SerialName("server_time") @Serializable(with = FlexLong::class) val serverTime: Long = 0,
        val devices: List<DeviceRow> = emptyList(),
    )

    @Serializable
    private class DeviceRow(
        val uuid: String = "",
        val model: String = "",
        val type: String = "",
        val ip: String = "",
        @SerialName("app_version") val appVersion: String = "",
        @SerialName("lease_left") @Serializable(with = FlexLong::class) val leaseLeft: Long = 0,
    )

    private companion object {
        const val APPROVED = "Approved"

        /** Rows are leased for this long and renewed at half-time. */
        const val LEASE_SEC = 600L

        /** Separates the box's uuid from a Multi-Screen row's index. */
        const val EXTRA_MARK = "-screen"

        fun limitText(limit: Int): String =
            "This CloudTV plan allows $limit ${if (limit == 1) "screen" else "screens"} and all are in use. Remove a device to watch here."
    }
}
