package com.solrivia.app.ui.details

import com.solrivia.app.data.emby.EmbyPerson

/**
 * The detail info panel's cast/crew helpers, shared by the Xtream (TMDB) and Emby panels.
 */

/** Cap on entries per cast/name section. */
const val MAX_CAST = 20

/** Max cast rows shown before collapsing the overflow into a "+N more" tile. */
const val MAX_CAST_ROWS = 2

/** Whether any cast member has a headshot or a role. */
fun castHasPhotos(cast: List<CastMember>): Boolean =
    cast.any { it.imageUrl != null || it.role != null }

/**
 * Builds a de-duplicated, capped, de-blanked name list from one or more raw comma-separated
 * fields. Trims whitespace, drops blanks, and dedups case-insensitively while preserving first-seen
 * order — so `"Ana, Beto, ana "` yields `["Ana", "Beto"]`.
 */
fun splitNames(raw: List<String>, limit: Int = MAX_CAST): List<String> {
    val seen = HashSet<String>()
    val out = ArrayList<String>()
    for (field in raw) {
        for (part in field.split(',')) {
            val name = part.trim()
            if (name.isEmpty()) continue
            val key = name.lowercase()
            // HashSet.add returns false for an already-seen lowercase key, so only the first
            // spelling is kept.
            if (!seen.add(key)) continue
            out.add(name)
            // The limit is checked after each add, so no further fields are split once the cap is
            // reached.
            if (out.size >= limit) return out
        }
    }
    return out
}

private val TMDB_URL = Regex(
    """^(?:https?:)?//image\.tmdb\.org/t/p/[^/]+(/[^/?#]+)""",
    RegexOption.IGNORE_CASE,
)

private val TMDB_FILE_PATH = Regex(
    """^/[A-Za-z0-9_-]+\.(jpg|jpeg|png|webp)$""",
    RegexOption.IGNORE_CASE,
)

private const val TMDB_IMAGE_BASE = "https://image.tmdb.org/t/p/"

/**
 * Normalises raw backdrop paths to absolute URLs (bare TMDB file paths and `original` TMDB images
 * become `w1280`), dropping unusable entries and duplicates.
 */
fun xtreamBackdropCandidates(paths: List<String>): List<String> =
    paths
        .mapNotNull { raw ->
            val trimmed = raw.trim()
            when {
                trimmed.startsWith("https://", ignoreCase = true) ||
                    trimmed.startsWith("http://", ignoreCase = true) -> trimmed
                trimmed.startsWith("//") -> "https:$trimmed"
                TMDB_FILE_PATH.matches(trimmed) -> "$TMDB_IMAGE_BASE" + "w1280$trimmed"
                else -> null
            }
        }
        .map { it.replace("image.tmdb.org/t/p/original/", "image.tmdb.org/t/p/w1280/") }
        .distinct()

/**
 * Normalises an episode thumbnail to an absolute `w300` URL, or null when it is unusable or is the
 * same image as [seriesCover].
 */
fun xtreamEpisodeThumb(raw: String, seriesCover: String?): String? {
    val trimmed = raw.trim()
    val normalized = when {
        trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("http://", ignoreCase = true) -> trimmed
        trimmed.startsWith("//") -> "https:$trimmed"
        TMDB_FILE_PATH.matches(trimmed) -> "$TMDB_IMAGE_BASE" + "w300$trimmed"
        else -> return null
    }.replace("image.tmdb.org/t/p/original/", "image.tmdb.org/t/p/w300/")

    return when (seriesCover?.takeIf { it.isNotBlank() }?.let(::imageKey)) {
        // The raw value's key is compared, so size segments are ignored:
        // "//image.tmdb.org/t/p/w500/x.jpg" and cover "/x.jpg" both key to "tmdb:/x.jpg".
        imageKey(trimmed) -> null
        else -> normalized
    }
}

/** A size-independent identity for an image: the TMDB file name, or the URL without its scheme. */
private fun imageKey(raw: String): String {
    val value = raw.trim()
    TMDB_URL.find(value)?.let { return "tmdb:${it.groupValues[1].lowercase()}" }
    if (TMDB_FILE_PATH.matches(value)) return "tmdb:${value.lowercase()}"
    // Dropping the scheme makes the http and https forms of a non-TMDB URL equal.
    return value.substringAfter("//")
}

/**
 * Builds the capped, de-duped Emby cast, resolving each cast image with [imageUrl] — a `(person) ->
 * url?` lookup supplied by the caller. Only people whose type is `Actor` or `GuestStar` are cast.
 */
fun embyCast(
    people: List<EmbyPerson>,
    imageUrl: (EmbyPerson) -> String?,
    limit: Int = MAX_CAST,
): List<CastMember> {
    val seen = HashSet<String>()
    return people.asSequence()
        .filter { it.type.equals("Actor", true) || it.type.equals("GuestStar", true) }
        .filter { it.name.isNotBlank() && seen.add(it.name.trim().lowercase()) }
        .take(limit)
        .map {
            CastMember(
                name = it.name.trim(),
                role = it.role?.trim()?.takeIf { r -> r.isNotEmpty() },
                imageUrl = imageUrl(it),
            )
        }
        .toList()
}

/** Emby crew "Director" names, de-duplicated case-insensitively, in the server's order. */
fun embyDirectors(people: List<EmbyPerson>): List<String> {
    val seen = HashSet<String>()
    return people
        .filter { it.type.equals("Director", true) }
        .map { it.name.trim() }
        .filter { it.isNotEmpty() && seen.add(it.lowercase()) }
}

/**
 * Breaks per-chip widths into rows for a wrapping Flow: chips fill each row left-to-right and wrap
 * once adding the next (with [spacing]) would exceed [available]. Returns the chip count per row, in
 * order.
 */
fun flowRowSizes(widths: List<Int>, available: Int, spacing: Int): List<Int> {
    val rows = ArrayList<Int>()
    var count = 0
    var used = 0
    for (width in widths) {
        val add = if (count == 0) width else spacing + width
        // The first chip in a row is always placed, even when wider than available, so no row is
        // ever empty.
        if (count > 0 && used + add > available) {
            rows.add(count)
            count = 0
            used = 0
        }
        used += if (count == 0) width else spacing + width
        count++
    }
    if (count > 0) rows.add(count)
    return rows
}

/**
 * How many leading cast items fit in at most [maxRows] rows of [available]px. When not all of them
 * fit, room is left for a trailing "+N more" chip of [moreWidth]px. Returns 0 when nothing fits.
 */
fun castItemsThatFit(widths: List<Int>, available: Int, spacing: Int, maxRows: Int, moreWidth: Int): Int {
    if (maxRows < 1 || widths.isEmpty()) return 0
    // Capping makes an oversized item fill exactly one row instead of breaking the row count.
    val capped = widths.map { it.coerceAtMost(available) }
    // When everything fits, no "+N more" tile is needed and its width is not reserved.
    if (flowRowSizes(capped, available, spacing).size <= maxRows) return capped.size
    val droppedWidth = moreWidth.coerceAtMost(available)
    // Tries the largest count first, each time with the more tile appended as the last chip.
    for (shown in capped.size - 1 downTo 1) {
        val rows = flowRowSizes(capped.subList(0, shown) + droppedWidth, available, spacing).size
        if (rows <= maxRows) return shown
    }
    return 0
}

/**
 * How many cast rows fit within [maxHeight]px, reserving [headerHeight] for the "Cast" title and
 * letting each row take [rowHeight]px plus the flow's [spacing] between rows. An unbounded
 * [maxHeight] ([Int.MAX_VALUE]) or a non-positive [rowHeight] falls back to [cap].
 */
fun castRowsForHeight(maxHeight: Int, headerHeight: Int, rowHeight: Int, spacing: Int, cap: Int): Int {
    if (maxHeight == Int.MAX_VALUE || rowHeight <= 0) return cap
    val remaining = maxHeight - headerHeight
    if (remaining < rowHeight) return 0
    // Example: maxHeight 200, header 20, row 40, spacing 8 leaves 180, giving 1 + 140 / 48 = 3
    // rows before the cap.
    return (1 + (remaining - rowHeight) / (rowHeight + spacing)).coerceAtMost(cap)
}
