package com.solrivia.app.ui.details

import com.solrivia.app.data.catalog.PlaybackItem

/**
 * Series UI model for the detail screen: season grouping, play queue and play target, plus the
 * labels shown on episode cards. Stateless and pure.
 */
object SeasonList {

    /** Minimum saved position for an episode to count as "in progress". */
    const val IN_PROGRESS_MIN_MS = 15_000L

    /** Episode-code prefix that [cardTitle] strips off: `s1e2`, `S02E07`, `2x07`, then `-`/`:`/`–`/`|`/dot. */
    private val EPISODE_CODE_PREFIX = Regex("""^(?:[Ss]\d{1,3}\s*[Ee]\d{1,4}|\d{1,3}x\d{1,4})\s*[-:–|.]?\s*""")
    private val WHITESPACE = Regex("""\s+""")
    private val ISO_DATE = Regex("""^(\d{4})-(\d{2})-(\d{2})""")
    private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /** Episodes grouped by season, season ascending (seasons below 1 last); episodes sorted by number. */
    fun groups(episodes: List<EpisodeRow>): List<SeasonGroup> =
        episodes.groupBy { it.season }
            .toSortedMap(compareBy({ it < 1 }, { if (it < 1) -it else it }))
            .map { (season, eps) -> SeasonGroup(season, eps.sortedBy { it.episode }) }

    /** Display name for a season number. */
    fun label(season: Int): String = when {
        season == 0 -> "Specials"
        season < 0 -> "Other episodes"
        else -> "Season $season"
    }

    /** All episodes in natural order (season, then episode) — the base of the play queue. */
    fun ordered(episodes: List<EpisodeRow>): List<EpisodeRow> =
        groups(episodes).flatMap { it.episodes }

    /**
     * The ordered playback list for "play from episode [row]": [row] first, then the rest in series
     * order.
     *
     * The tapped episode is located by reference identity first (the exact [EpisodeRow] instance from
     * [episodes]). Only when that fails is it matched by `key`, which may not be unique across rows.
     * If neither finds it, the queue holds just [row].
     */
    fun playQueue(episodes: List<EpisodeRow>, row: EpisodeRow): List<PlaybackItem> {
        val ordered = ordered(episodes)
        // Checking identity first picks the exact tapped instance even when several rows share a
        // key.
        var i = ordered.indexOfFirst { it === row }
        if (i < 0) i = ordered.indexOfFirst { it.key == row.key }
        // If the row is not in the list at all, the queue holds only that row, not the whole
        // series.
        if (i < 0) return listOf(row.playback)
        return ordered.drop(i).map { it.playback }
    }

    /** True when an episode's saved position is at least [IN_PROGRESS_MIN_MS]. */
    fun inProgress(p: EpisodeProgress?): Boolean = p != null && p.positionMs >= IN_PROGRESS_MIN_MS

    /**
     * The one episode the details screen's primary "Play" should target for a series, given each
     * episode's saved [progress] (keyed by episode key).
     *
     * - The **last** episode (in series order) that's in progress → resume it.
     * - Otherwise the episode right after the last fully-played one. If the last played episode is the
     *   final one, start again from the first episode.
     * - A fresh series (nothing watched) → the first episode.
     *
     * Returns null only when there are no episodes.
     */
    fun playTarget(episodes: List<EpisodeRow>, progress: Map<String, EpisodeProgress?>): PlayTarget? {
        val ordered = ordered(episodes)
        if (ordered.isEmpty()) return null
        // An episode still in progress wins over any later fully played episode, because resume is
        // checked before the played flags.
        val resumeRow = ordered.indexOfLast { inProgress(progress[it.key]) }
            .takeIf { it >= 0 }?.let { ordered[it] }
        if (resumeRow != null) return PlayTarget(resumeRow, resume = true)

        // This relies only on the played flag, not on the saved position.
        val lastPlayed = ordered.indexOfLast { progress[it.key]?.played == true }
        val nextIndex = when {
            lastPlayed < 0 -> 0
            // If the last played episode is the final one, this falls through to index 0.
            lastPlayed < ordered.lastIndex -> lastPlayed + 1
            else -> 0 // series finished — rewatch from the start
        }
        return PlayTarget(ordered[nextIndex], resume = false)
    }

    /** Which season the details screen should open/highlight: the season of the play target, else the
     *  first season. Null when there are no episodes. */
    fun defaultSeason(episodes: List<EpisodeRow>, progress: Map<String, EpisodeProgress?>): Int? =
        playTarget(episodes, progress)?.row?.season ?: groups(episodes).firstOrNull()?.season

    /** Short episode code for the Play button caption:
     *  `S1:E2`, or `E3` when no season is known, `Specials E1` for season 0. */
    fun episodeCode(row: EpisodeRow): String = when {
        row.season > 0 -> "S${row.season}:E${row.episode}"
        row.season == 0 -> "Specials E${row.episode}"
        else -> "E${row.episode}"
    }

    /** Play button caption: "▶ Resume S2:E3" / "▶ Play S1:E1". */
    fun playLabel(target: PlayTarget): String =
        (if (target.resume) "▶ Resume " else "▶ Play ") + episodeCode(target.row)

    /**
     * A clean episode-card title in the form "E2 · Name". Strips a leading episode code (`s1e2`,
     * `2x07`, …) from the title, and also a redundant leading series title when it is followed by such
     * a code (`Ozark s1e1 – Sugar Maple` → `Sugar Maple`). A blank result falls back to `Episode N`.
     */
    fun cardTitle(row: EpisodeRow, seriesName: String): String {
        // Trimming first keeps leading whitespace from defeating the anchored pattern.
        var title = row.title.trim()
        // Drop a redundant leading series title ("Ozark s1e1 – Predmestje" → "s1e1 – Predmestje").
        if (seriesName.isNotBlank() && title.startsWith(seriesName, ignoreCase = true)) {
            // The length check requires at least one space or separator to follow the series name,
            // so a title that merely starts with the same letters as a longer word is left alone.
            val afterSeries = title.substring(seriesName.length).trimStart(' ', '-', ':', '–', '|', '.')
            // The code pattern is anchored, so the series name is dropped only when an episode
            // code comes right after it.
            if (afterSeries.length < title.substring(seriesName.length).length &&
                EPISODE_CODE_PREFIX.containsMatchIn(afterSeries)
            ) title = afterSeries
        }
        title = EPISODE_CODE_PREFIX.replace(title, "").trim()
        // A title made only of a code, such as "S01E02", ends up as "E2 · Episode 2".
        if (title.isBlank()) title = "Episode ${row.episode}"
        return "E${row.episode} · $title"
    }

    /** Collapses an episode synopsis to a single line: every run of whitespace becomes one space. */
    fun cardOverview(text: String): String = text.replace(WHITESPACE, " ").trim()

    /**
     * Human duration for an episode card's metadata row — "56 min", "1 h", "1 h 26 min". Rounds to the
     * nearest minute. Returns null for an absent or non-positive runtime so the caller can drop the
     * field rather than print a meaningless "0 min".
     */
    fun durationLabel(ms: Long?): String? {
        if (ms == null || ms <= 0) return null
        // Adding 30 s before dividing rounds to the nearest minute: 89_999 ms gives 1 min and
        // 90_000 ms gives 2 min. Anything under 30 s would round to 0, so it is raised to 1 min.
        // For example, 5_160_000 ms is 86 min, shown as "1 h 26 min".
        val totalMinutes = ((ms + 30_000L) / 60_000L).coerceAtLeast(1L)
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return when {
            h == 0L -> "$m min"
            m == 0L -> "$h h"
            else -> "$h h $m min"
        }
    }

    /**
     * Formats an episode's release date ("2018-08-11") as "Aug 11, 2018". Anything that doesn't start
     * with a valid ISO date yields null so the caller can hide the field.
     */
    fun airDateLabel(raw: String?): String? {
        // The date pattern is anchored only at the start, so text after the date, such as a time
        // part, is ignored.
        val match = ISO_DATE.find(raw?.trim().orEmpty()) ?: return null
        val (year, month, day) = match.destructured
        val mo = month.toInt()
        val d = day.toInt()
        val y = year.toInt()
        if (y < 1900 || mo !in 1..12) return null
        val daysInMonth = when (mo) {
            // Gregorian leap-year rule: 2000 gets 29 days, 1900 gets 28.
            2 -> if ((y % 4 == 0 && y % 100 != 0) || y % 400 == 0) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
        if (d !in 1..daysInMonth) return null
        // The day is parsed as a number, so a leading zero is dropped ("08" becomes "8"). The year
        // keeps its matched four digits.
        return "${MONTHS[mo - 1]} $d, $year"
    }

    /**
     * Fraction (0f–1f) through an episode for its progress bar, or null when there is no positive
     * position or no known runtime. Prefers the runtime recorded alongside the position; falls back
     * to [rowDurationMs]. Clamped so a position beyond the runtime can't overflow the bar.
     */
    fun progressFraction(p: EpisodeProgress?, rowDurationMs: Long?): Float? {
        if (p == null || p.positionMs <= 0) return null
        // A recorded duration of zero or less counts as unknown, so the row's runtime is used
        // instead.
        val total = p.durationMs?.takeIf { it > 0 } ?: rowDurationMs?.takeIf { it > 0 } ?: return null
        // A position past the runtime shows as a full bar (1f).
        return (p.positionMs.toFloat() / total).coerceIn(0f, 1f)
    }
}
