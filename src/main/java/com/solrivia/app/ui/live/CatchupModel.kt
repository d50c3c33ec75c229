package com.solrivia.app.ui.live

import com.solrivia.app.data.xtream.EpgProgram
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** `EEE, MMM d` label of the day containing [ms] in [zone], in the device's locale. */
private fun dayLabel(ms: Long, zone: TimeZone): String {
    val sdf = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
    sdf.timeZone = zone
    return sdf.format(Date(ms))
}

// ---- Day list ------------------------------------------------------------

/**
 * The recorded-day list, newest-first: "Today" (the day containing [nowMs])
 * followed by up to `days` (capped at 14) midnight-aligned past days, each
 * labelled ("Yesterday", then [label], by default `EEE, MMM d` in the device's
 * locale) and spanning from that day's midnight to the next.
 *
 * Zone/label are parameters; the defaults read the device timezone/locale at call time.
 */
fun catchupDays(
    nowMs: Long,
    days: Int,
    zone: TimeZone = TimeZone.getDefault(),
    label: (Long) -> String = { ms -> dayLabel(ms, zone) },
): List<CatchupDay> {
    val cal = java.util.Calendar.getInstance(zone).apply { timeInMillis = nowMs }
    // Snap "now" to the start of its day.
    cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
    cal.set(java.util.Calendar.MINUTE, 0)
    cal.set(java.util.Calendar.SECOND, 0)
    cal.set(java.util.Calendar.MILLISECOND, 0)
    val out = ArrayList<CatchupDay>(days.coerceIn(0, 14) + 1)
    // The inclusive range gives days + 1 entries. Negative days give only "Today", and anything
    // above 14 gives 15 entries.
    for (i in 0..days.coerceIn(0, 14)) {
        val d = cal.clone() as java.util.Calendar
        // Days are stepped on the calendar, not by 24 h, so each start stays at local midnight
        // across daylight-saving changes, when a day lasts 23 or 25 hours.
        d.add(java.util.Calendar.DAY_OF_MONTH, -i)
        val end = d.clone() as java.util.Calendar
        end.add(java.util.Calendar.DAY_OF_MONTH, 1)
        val s = d.timeInMillis
        val lbl = when (i) {
            0 -> "Today"
            1 -> "Yesterday"
            else -> label(d.timeInMillis)
        }
        out.add(CatchupDay(s, end.timeInMillis, lbl))
    }
    return out
}

// ---- Catchup rows --------------------------------------------------------

/**
 * The programmes that have already ended by [nowMs], in their original order.
 * A programme still in progress is excluded.
 */
fun catchupRows(programs: List<EpgProgram>, nowMs: Long): List<EpgProgram> =
    programs.filter { it.stopMs <= nowMs }

/**
 * The row to auto-scroll/focus on open: "Today" opens at the most-recent
 * recorded row (bottom), any other day at the top.
 */
fun catchupInitialRow(rows: List<EpgProgram>, isToday: Boolean): Int =
    if (isToday) (rows.lastIndex.coerceAtLeast(0)) else 0

// ---- Continue position ---------------------------------------------------

/** A stop position within this many ms of the programme end counts as finished. */
private const val CATCHUP_END_SLACK_MS = 30_000L

const val CATCHUP_MIN_GROWTH_MS = 60_000L

/** Once the wall clock is this many ms past the programme end, no resume position is offered. */
private const val CATCHUP_EDGE_LAG_MS = 120_000L

/** A playback shorter than this many ms since its start is not worth resuming. */
private const val CATCHUP_MIN_PLAYED_MS = 5_000L

/**
 * The position to continue a catch-up [program] from, or `null` when there is
 * nothing to resume: the wall clock at resolution is too far past the programme
 * end, nothing was played, too little was played since [startedAtMs], or the
 * stop position ([windowStartMs] + [endedAtMs]) is at or near the programme end.
 */
fun catchupContinueAt(
    program: EpgProgram,
    windowStartMs: Long,
    resolvedAtWallMs: Long,
    startedAtMs: Long,
    endedAtMs: Long,
): Long? {
    // For example, with stopMs 1_000_000, resolving at 1_120_000 or later gives null.
    if (resolvedAtWallMs >= program.stopMs + CATCHUP_EDGE_LAG_MS) return null
    if (endedAtMs <= 0L) return null
    // The minimum-play check is skipped when startedAtMs is 0 or less. For example, started 10_000
    // and ended 14_000 is below 15_000, so this gives null.
    if (startedAtMs > 0L && endedAtMs < startedAtMs + CATCHUP_MIN_PLAYED_MS) return null
    // windowStartMs + endedAtMs is the absolute stop time. For example, with stopMs 3_600_000,
    // windowStartMs 0 and endedAtMs 3_575_000, the stop time is at least 3_570_000, so the
    // programme counts as finished.
    if (windowStartMs + endedAtMs >= program.stopMs - CATCHUP_END_SLACK_MS) return null
    return endedAtMs
}
