/*
 * Decides whether a past EPG program on an Xtream live channel can be replayed, and builds the
 * timeshift URL for it. window() is the core check. programs() filters and orders listings with
 * it. loadPrograms() falls back to retained listings when fetching fails. url() formats the window
 * start in the server's timezone and appends it as path segments.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.data.accounts.XtreamAccount
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

internal object XtreamCatchup {
    data class Window(val startMs: Long, val minutes: Long)

    private const val DAY_MS = 24L * 60 * 60 * 1000
    private const val MINUTE_MS = 60L * 1000
    private val zoneIds: Set<String> = TimeZone.getAvailableIDs().toSet()

    /**
     * Blank input becomes UTC. An unknown ID passes only as the Kiev alias or a GMT offset. A bad
     * offset makes getTimeZone return plain GMT, which is rejected.
     */
    internal fun timezone(raw: String, availableIds: Set<String> = zoneIds): TimeZone? {
        val id = raw.trim().ifEmpty { "UTC" }
        if (id in availableIds) return TimeZone.getTimeZone(id)
        if (id == "Europe/Kyiv" && "Europe/Kiev" in availableIds) {
            return TimeZone.getTimeZone("Europe/Kiev")
        }
        return id.takeIf { it.startsWith("GMT+") || it.startsWith("GMT-") }
            ?.let(TimeZone::getTimeZone)
            ?.takeIf { it.id != "GMT" }
    }

    // Timestamps are in seconds; upper bound keeps them convertible to milliseconds.
    internal fun usableListing(listing: XtEpgListing, nowSec: Long): Boolean =
        listing.startTimestamp in 1..Long.MAX_VALUE / 1000 &&
            listing.stopTimestamp in (listing.startTimestamp + 1)..Long.MAX_VALUE / 1000 &&
            (listing.hasArchive != 0 || listing.stopTimestamp > nowSec)

    fun supported(channel: XtLiveStream): Boolean =
        channel.streamId > 0 && channel.tvArchive == 1 && channel.tvArchiveDuration > 0

    /**
     * Negative durations count as zero, so 3 days gives 259,200,000 ms.
     */
    fun windowMs(channel: XtLiveStream): Long =
        channel.tvArchiveDuration.coerceAtLeast(0).toLong() * DAY_MS

    /**
     * Floors to the minute, so 90,500 ms becomes 60,000.
     */
    fun windowStartMs(program: EpgProgram): Long =
        program.startMs / MINUTE_MS * MINUTE_MS

    fun window(channel: XtLiveStream, program: EpgProgram, nowMs: Long): Window? {
        if (!supported(channel) || program.startMs <= 0 || program.stopMs <= program.startMs) {
            return null
        }
        val start = windowStartMs(program)
        if (start < nowMs - windowMs(channel)) return null
        // Start of the previous minute: nowMs 185,000 gives 120,000, so the archive is only asked
        // for up to a minute that has fully passed.
        val currentMinute = (nowMs - MINUTE_MS) / MINUTE_MS * MINUTE_MS
        // A program that ended within the last full minute is skipped.
        if (program.stopMs <= nowMs && program.stopMs > currentMinute) return null
        val clamped = minOf(program.stopMs, currentMinute)
        if (clamped <= program.startMs) return null
        return Window(
            startMs = start,
            minutes = (clamped - start + MINUTE_MS - 1) / MINUTE_MS,
        )
    }

    /**
     * Keeps programs that started within backMs and have a window, drops repeated start/stop
     * pairs, sorts newest first and caps at limit. A negative backMs or limit acts as zero.
     */
    fun programs(
        channel: XtLiveStream,
        list: List<EpgProgram>,
        nowMs: Long,
        backMs: Long,
        limit: Int,
    ): List<EpgProgram> = list.asSequence()
        .filter { it.startMs >= nowMs - backMs.coerceAtLeast(0) && window(channel, it, nowMs) != null }
        .distinctBy { it.startMs to it.stopMs }
        .sortedByDescending { it.startMs }
        .take(limit.coerceAtLeast(0))
        .toList()

    internal suspend fun loadPrograms(
        channel: XtLiveStream,
        backMs: Long,
        limit: Int,
        fetch: suspend () -> List<EpgProgram>,
        retained: suspend () -> List<EpgProgram>,
        nowMs: () -> Long = System::currentTimeMillis,
    ): List<EpgProgram> {
        val fetched = try {
            fetch()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // If the retained list also yields nothing, the original fetch error is thrown.
            return programs(channel, retained(), nowMs(), backMs, limit)
                .ifEmpty { throw error }
        }
        return programs(channel, fetched, nowMs(), backMs, limit)
    }

    fun url(
        account: XtreamAccount,
        channel: XtLiveStream,
        program: EpgProgram,
        nowMs: Long,
        serverTimezone: String,
    ): String? {
        val window = window(channel, program, nowMs) ?: return null
        val zone = timezone(serverTimezone)
            ?: throw XtreamCatchupTimezoneException()
        val formatter = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
            timeZone = zone
        }
        val start = formatter.format(Date(window.startMs))
        val base = account.base.toHttpUrlOrNull() ?: return null
        // Path segments are appended, so a base with a query or fragment is rejected.
        if (base.query != null || base.fragment != null) return null
        // A trailing slash leaves an empty last segment, which is removed so that timeshift
        // follows the real path directly.
        return base.newBuilder()
            .apply { if (base.pathSegments.last().isEmpty()) removePathSegment(base.pathSize - 1) }
            .addPathSegment("timeshift")
            .addPathSegment(account.username)
            .addPathSegment(account.password)
            .addPathSegment(window.minutes.toString())
            .addPathSegment(start)
            .addPathSegment("${channel.streamId}.ts")
            .build()
            .toString()
    }
}
