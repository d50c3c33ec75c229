package com.solrivia.app.data.meta

import java.text.Normalizer

/**
 * Turns a raw IPTV channel name like "US| The Chosen (2017) [4K]" into a clean
 * searchable title plus an optional release year.
 */
object TitleCleaner {

    private const val MIN_YEAR = 1870
    private const val MAX_YEAR = 2100

    private val PIPE_TAG = Regex("\\|\\s*[^|]{1,12}?\\s*\\|")
    private val SQUARE_GROUP = Regex("\\[([^\\]]{0,24})]")
    private val YEAR_IN_BRACKETS = Regex("[(\\[]\\s*((?:18|19|20)\\d{2})\\s*[)\\]]")
    private val YEAR_AFTER_DASH = Regex("\\s+[-|–]\\s*((?:18|19|20)\\d{2})\\s*$")

    // Leading country / ALL-CAPS country-service prefixes: "US| ", "FR - ", "NL: " …
    private val PREFIX_DASH = Regex("^(?:[A-Z]{2,3}|(?=[A-Z0-9+]*[A-Z])(?=[A-Z0-9+]*[0-9+])[A-Z0-9+]{2,5}|NF|AMZ|AMZN|DSNP|HMAX|ATVP|HULU|PCOK)(?:-[A-Z]{2,3})?\\s*[-–|]\\s+")
    private val PREFIX_COLON = Regex("^[A-Z]{2,3}\\s*:\\s+")
    private val PREFIX_PIPE_NOSPACE = Regex("^[A-Z]{2,3}\\|\\s*")

    private val EPISODE = Regex("(?i)(?:^|[\\s._-])(?:S\\d{1,2}\\s*[._-]?\\s*E\\d{1,3}|\\d{1,2}x\\d{2,3}|S\\d{1,2})(?=$|[\\s._-]).*$")

    // Tags safe to drop anywhere.
    private val LOOSE_TAGS = setOf(
        "4k", "uhd", "fhd", "hd", "sd", "hq", "hdr", "hdr10", "hdr10+", "2160p", "1080p",
        "1080i", "720p", "576p", "480p", "hevc", "h264", "h265", "x264", "x265", "10bit",
        "multisub", "multi-sub", "vostfr", "web-dl", "webrip", "bluray", "remux", "60fps",
    )

    // Tags dropped only inside brackets.
    private val PAREN_TAGS = LOOSE_TAGS + setOf(
        "dv", "dolby", "vision", "atmos", "multi", "sub", "subs", "dual", "audio", "dubbed", "3d",
    )

    // Language / country markers, e.g. "[EN]", "[US/UK]", "[FR,DE,IT]".
    // Square brackets made only of these (or PAREN_TAGS) are stripped wholesale.
    private val LANG_TAGS = setOf(
        "en", "eng", "fr", "fra", "fre", "de", "ger", "deu", "es", "esp", "spa", "it", "ita",
        "pt", "por", "br", "nl", "nld", "dut", "ar", "ara", "tr", "tur", "ru", "rus", "pl",
        "pol", "hi", "hin", "ja", "jp", "jpn", "ko", "kr", "kor", "zh", "chi", "cn", "sv",
        "swe", "se", "no", "nor", "da", "dan", "dk", "fi", "fin", "el", "gr", "gre", "he",
        "heb", "il", "us", "usa", "uk", "gb", "ca", "au", "in", "lat", "latam", "vf", "vff",
        "vo", "vost", "dub", "vostfr", "multi", "multisub", "sub", "subs", "dual", "audio",
    )

    // "… [EN]", "[US/UK]", "[Multi-Sub]" -> the whole bracket is dropped.
    private fun isTagGroup(inner: String): Boolean {
        val parts = inner.split(Regex("[\\s/+,|]+")).filter { it.isNotBlank() }
        // An empty "[]" counts as a tag group and is dropped.
        if (parts.isEmpty()) return true
        return parts.all { part ->
            val p = part.lowercase()
            p in PAREN_TAGS || p in LANG_TAGS ||
                p.split('-').filter { it.isNotEmpty() }.let { inner2 ->
                    inner2.isNotEmpty() && inner2.all { it in PAREN_TAGS || it in LANG_TAGS }
                }
        }
    }

    fun clean(raw: String, stripPrefix: Boolean = true): CleanedTitle {
        // Java regex \s does not match a non-breaking space, so it is turned into a plain space
        // before any pattern runs.
        var s = raw.replace('\u00A0', ' ').trim()
        if (s.isEmpty()) return CleanedTitle("", null)

        // Year from brackets, else from a trailing dash connector; a bare trailing number is not taken.
        var year: Int? = null
        // Only the last bracketed year is taken and removed; earlier ones stay in the text.
        YEAR_IN_BRACKETS.findAll(s).lastOrNull()?.let { m ->
            year = m.groupValues[1].toInt()
            s = s.removeRange(m.range)
        }
        if (year == null) {
            YEAR_AFTER_DASH.find(s)?.let { m ->
                year = m.groupValues[1].toInt()
                s = s.removeRange(m.range)
            }
        }
        // The patterns only accept 1800 to 2099, so this check in practice drops 1800 to 1869.
        if (year != null && (year!! < MIN_YEAR || year!! > MAX_YEAR)) year = null

        // Replaced with a space so the words on either side stay apart.
        s = PIPE_TAG.replace(s, " ")
        s = SQUARE_GROUP.replace(s) { m ->
            if (isTagGroup(m.groupValues[1])) " " else m.value
        }.trim()

        if (stripPrefix) {
            // Up to three passes peel stacked prefixes, e.g. "US| NF - Title" becomes "Title".
            repeat(3) {
                val before = s
                for (prefix in listOf(PREFIX_DASH, PREFIX_COLON, PREFIX_PIPE_NOSPACE)) {
                    val m = prefix.find(s) ?: continue
                    val rest = s.substring(m.range.last + 1)
                    // A prefix is removed only when something non-blank follows, so a name that is
                    // nothing but a prefix survives.
                    if (rest.isNotBlank()) s = rest.trim()
                }
                if (s == before) return@repeat
            }
        }

        // Everything from the episode marker to the end goes, so "Show S01E02 Pilot" becomes
        // "Show"; a bare "S2" also counts.
        s = EPISODE.replace(s, "")

        // "(4K)", "(Dolby Vision)", "(Multi Sub)" -> gone; other brackets ("(Chosen)") are content -> kept.
        s = Regex("\\(([^()]{1,30})\\)").replace(s) { m ->
            val parts = m.groupValues[1].split(Regex("[\\s/+,]+")).filter { it.isNotBlank() }
            when {
                parts.isEmpty() -> m.value
                parts.all { it.lowercase() in PAREN_TAGS } -> " "
                else -> m.value
            }
        }

        // If every word is a loose tag, the words are kept as they are.
        val words = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // The punctuation-only check keeps words like "-" here; the final trim removes them.
        val kept = words
            .filterNot { w -> w.trim(' ', '-', '–', '|', ':', '.', '_', '*', ',', '/')
                .lowercase() in LOOSE_TAGS && w.trim(' ', '-', '–', '|', ':', '.', '_', '*', ',', '/').isNotEmpty()
            }
        // If every word was a tag, e.g. "4K", the original words are kept so the title is never
        // emptied.
        var title = kept.ifEmpty { words }
            .joinToString(" ")

        title = title.replace(Regex("\\s+"), " ")
            .trim(' ', '-', '–', '|', ':', '.', '_', '*', ',', '/')
            .trim()

        return CleanedTitle(title, year)
    }

    /** Accent/case/punctuation-insensitive key for matching "The Chosen" == "the chosen". */
    fun normalize(title: String): String {
        // NFKD splits accents into marks that the next step removes: "Café" becomes "cafe".
        val folded = Normalizer.normalize(title, Normalizer.Form.NFKD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .replace("&", " and ")
            .replace(Regex("['’`]"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
        val collapsed = folded.replace(Regex("\\s+"), " ")
        // The leading "the " is dropped after folding, so "The Chosen" and "Chosen" get the same
        // key.
        return if (collapsed.startsWith("the ")) collapsed.substring(4) else collapsed
    }

    /** Parses "1396", "1396.0", or any URL containing themoviedb.org/<movie|tv>/<id> into an id. */
    fun parseTmdbId(raw: String?, kind: MetaKind? = null): Long? {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return null

        // "1396.0" gives 1396; an id of 0 gives null.
        Regex("^(\\d{1,10})(?:\\.0+)?$").find(v)?.let {
            return it.groupValues[1].toLongOrNull()?.takeIf { id -> id > 0 }
        }

        // A URL for the other kind gives null instead of an id.
        Regex("themoviedb\\.org/(movie|tv)/(\\d{1,10})").find(v)?.let { m ->
            if (kind != null && m.groupValues[1] != kind.path) return null
            return m.groupValues[2].toLongOrNull()?.takeIf { it > 0 }
        }
        return null
    }

    fun yearOf(date: String?): Int? =
        Regex("(?:^|\\D)((?:18|19|20)\\d{2})(?:\\D|$)").find(date.orEmpty())
            ?.groupValues?.get(1)?.toInt()?.takeIf { it in MIN_YEAR..MAX_YEAR }
}
