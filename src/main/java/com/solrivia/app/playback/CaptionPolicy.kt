package com.solrivia.app.playback

import java.util.Locale

/**
 * The engine-independent caption decisions: discover-list ordering, the one-key pick, and
 * the language+service preference set.
 */
internal object CaptionPolicy {

    /** Rank: CEA-608 before CEA-708 before anything unknown. Stable: ties keep their inner order. */
    private fun kindRank(t: CaptionTrack): Int = when (t.kind) {
        CaptionKind.CEA608 -> 0
        CaptionKind.CEA708 -> 1
        CaptionKind.OTHER -> 2
    }

    /** The discover-panel order: 608 by channel, then 708 by number, then the rest, stable inside. */
    fun listOrder(tracks: List<CaptionTrack>): List<CaptionTrack> = tracks
        .withIndexed()
        .sortedWith(compareBy({ kindRank(it.second) }, { it.second.channel.coerceAtLeast(1) }, { it.first }))
        .map { it.second }

    /**
     * One-key pick. Narrow by the user's language first (when the stream has any tracks in it), then
     * prefer the same Service when present, else the best-ranked track. Null only when there
     * are no tracks at all.
     */
    fun pick(tracks: List<CaptionTrack>, prefs: CaptionPrefs): CaptionTrack? {
        if (tracks.isEmpty()) return null
        val want = prefs.language?.let(::normalizeLanguage)
        // Filter by language, but fall back to every track when none match, so a missing language
        // never leaves captions unpickable.
        val pool = if (want != null) tracks.filter { normalizeLanguage(it.language) == want }
            .ifEmpty { tracks } else tracks
        // A matching service wins over rank; the return inside let exits pick itself.
        prefs.service?.let { svc -> pool.firstOrNull { it.service == svc }?.let { return it } }
        return pool.withIndexed()
            .minWithOrNull(compareBy({ kindRank(it.second) }, { it.second.channel.coerceAtLeast(1) }, { it.first }))
            ?.second
    }

    /** The track currently being decoded: the one the engine enabled. Null while captions are off. */
    fun selected(tracks: List<CaptionTrack>): CaptionTrack? = tracks.firstOrNull { it.selected }

    /** What the shell should do after the track set changes. */
    fun reconcile(tracks: List<CaptionTrack>, prefs: CaptionPrefs, pinned: CaptionPin? = null): CaptionStep? {
        if (tracks.isEmpty()) return null
        val current = selected(tracks)
        if (pinned != null) {
            // A pin with a null key means the user pinned captions off; it is honored even when
            // the prefs say on.
            if (pinned.key == null) return if (current != null) CaptionStep.TurnOff else null
            val restored = tracks.firstOrNull { it.key == pinned.key }
            // A pinned key missing from the new track set falls through to the preferences.
            if (restored != null) return if (current?.key == restored.key) null else CaptionStep.Select(restored)
        }
        // Captions that are off by default but were never explicitly turned off are left alone;
        // only an explicit Off turns the engine's track off.
        if (!prefs.enabled) return if (prefs.chosen && current != null) CaptionStep.TurnOff else null
        val target = pick(tracks, prefs) ?: return null
        return if (current?.key == target.key) null else CaptionStep.Select(target)
    }

    /** What one caption keypress should do for the current caption state. */
    fun next(tracks: List<CaptionTrack>, prefs: CaptionPrefs): CaptionStep {
        if (tracks.isEmpty()) return CaptionStep.Unavailable
        val current = selected(tracks)
        // Any active track means the key toggles captions off, whatever the preferences.
        if (current != null) return CaptionStep.TurnOff
        val target = pick(tracks, prefs) ?: return CaptionStep.Unavailable
        return CaptionStep.Select(target)
    }

    /**
     * Update the global preference after an event that actually happened. A successful On selection
     * establishes the default language/service; Off marks the next On as explicit.
     */
    fun remember(prefs: CaptionPrefs, track: CaptionTrack?): CaptionPrefs {
        // Off keeps the remembered language and service so the next On picks the same stream.
        if (track == null) return prefs.copy(enabled = false, chosen = true)
        // A track with no usable language or service keeps the previous preference rather than
        // clearing it; "und" normalizes to null.
        return CaptionPrefs(true, normalizeLanguage(track.language) ?: prefs.language, track.service ?: prefs.service, true)
    }

    /** The one-line user-visible state the shell shows. */
    fun label(tracks: List<CaptionTrack>): String {
        if (tracks.isEmpty()) return "CC: none"
        val sel = selected(tracks) ?: return "CC: Off"
        return "CC: ${sel.shortLabel}"
    }

    /** Tile captions key: an explicit per-tile choice wins, else the live tile follows the global caption default. */
    fun tileOn(live: CaptionPrefs?, tile: Boolean?): Boolean = tile ?: (live?.enabled == true)

    /**
     * The prefs a tile hands to pick(): the tile's on/off replaces the global on/off, while the global
     * language/service still narrow WHICH stream. The result is always marked "chosen".
     */
    fun forTile(live: CaptionPrefs, tile: Boolean?): CaptionPrefs = live.copy(enabled = tileOn(live, tile), chosen = true)

    /**
     * One tile's CC button label, read from THAT tile's own decoder track set. Deliberately not
     * [label]: that says "none" when the track list is empty, even while captions are on.
     */
    fun tileLabel(tracks: List<CaptionTrack>, on: Boolean): String {
        if (!on) return "CC: Off"
        return selected(tracks)?.let { "CC: ${it.shortLabel}" } ?: "CC: On"
    }

    /**
     * Classify one VLC caption track by NAME. VLC names its caption spu tracks
     * `DTVCC Closed captions 1` (CEA-708 service N), `Closed captions 1` (CEA-608), or a bare language
     * name -- so the kind falls out of the name. A track we can't place is OTHER.
     */
    fun fromVlc(id: Int, name: String?, selected: Boolean): CaptionTrack {
        val n = name.orEmpty()
        // Only services 1..63 count as CEA-708; an out-of-range number falls through to the 608
        // test, then OTHER.
        val svc708 = vlc708.find(n)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..63 }
        val (kind, channel) = when {
            svc708 != null -> CaptionKind.CEA708 to svc708
            else -> vlc608.find(n)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..4 }
                ?.let { CaptionKind.CEA608 to it } ?: (CaptionKind.OTHER to -1)
        }
        // A `[lang]` suffix on VLC's auto label names the track's language ("... Closed captions 1
        // [English]"). Capture the name and leave the unmapped guard to languageCodeFromName.
        val language = vlcLang.find(n)?.groupValues?.get(1)?.let(::languageCodeFromName)
        // The VLC id becomes the string key; a blank name is stored as null.
        return CaptionTrack(id.toString(), kind, channel, language, selected, n.ifBlank { null })
    }

    private val vlc708 = Regex("""^\s*DTVCC\s+Closed\s+captions?\s+(\d+)""", RegexOption.IGNORE_CASE)
    private val vlc608 = Regex("""^\s*Closed\s+captions?\s+(\d+)""", RegexOption.IGNORE_CASE)
    private val vlcLang = Regex("""\[([^\]]+)]""")

    /**
     * A VLC track's language as an ISO 639-1 code, or null when the name carries none we trust.
     * Takes what it can read (an "English" title, a two-letter code) but NEVER guesses: an
     * unrecognized name is unmapped.
     */
    fun languageCodeFromName(name: String): String? {
        val s = name.trim()
        if (s.isEmpty()) return null
        // Short codes are accepted only when they normalize to a known ISO code, so "fre" gives
        // "fr" but "xyz" goes on to the name lookup.
        if (s.length in 2..3 && s.all(Char::isLetter)) {
            normalizeLanguage(s)?.takeIf { it in Locale.getISOLanguages() }?.let { return it }
        }
        return Locale.getISOLanguages().firstOrNull { iso ->
            val locale = Locale(iso)
            // Names match in English, in the device language, or in the language itself, so
            // "German" and "Deutsch" both give "de".
            locale.getDisplayLanguage(Locale.ENGLISH).equals(s, ignoreCase = true) ||
                locale.getDisplayLanguage(Locale.getDefault()).equals(s, ignoreCase = true) ||
                locale.getDisplayLanguage(locale).equals(s, ignoreCase = true)
        }
    }

    /**
     * ISO 639-2/B (bibliographic) tags mapped to their ISO 639-1 codes (`ger` -> `de`, `fre` -> `fr`),
     * so such tracks still match and preferences are stored as canonical two-letter codes.
     */
    private val ISO639_2B = mapOf(
        "alb" to "sq", "arm" to "hy", "baq" to "eu", "bur" to "my", "chi" to "zh",
        "cze" to "cs", "dut" to "nl", "fre" to "fr", "geo" to "ka", "ger" to "de",
        "gre" to "el", "ice" to "is", "mac" to "mk", "mao" to "mi", "may" to "ms",
        "per" to "fa", "rum" to "ro", "slo" to "sk", "tib" to "bo", "wel" to "cy",
    )

    fun normalizeLanguage(code: String?): String? {
        val raw = code?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // `und`/`none` must not become a concrete preference when it is later remembered;
        // if no language is specified, no language filter is correct.
        if (raw.equals("und", ignoreCase = true) || raw.equals("none", ignoreCase = true)) return null
        val primary = raw.replace('_', '-').substringBefore('-').lowercase()
        // Any primary tag that is not three letters is returned unchanged, so "en_US" becomes "en"
        // and "english" stays "english".
        if (primary.length != 3) return primary
        ISO639_2B[primary]?.let { return it }
        // Three-letter terminology codes resolve through each locale's ISO3 code, so "deu" becomes
        // "de". isO3Language can throw for locales without one, hence runCatching; an unmatched
        // code is kept as given.
        return Locale.getISOLanguages().firstOrNull { runCatching { Locale(it).isO3Language }.getOrNull().equals(primary, true) } ?: primary
    }

    /** Human language text for the label; falls back to the uppercased code when no name is known. */
    fun languageName(code: String?): String? {
        val lang = normalizeLanguage(code) ?: return null
        val name = runCatching { Locale.forLanguageTag(lang).getDisplayLanguage(Locale.getDefault()) }.getOrNull()
            ?.takeIf { it.isNotBlank() && !it.equals(lang, true) }
        return name?.replaceFirstChar { it.titlecase(Locale.getDefault()) }
            // Unmapped language stays uppercased, not guessed.
            ?: lang.uppercase()
    }

    private fun <T> List<T>.withIndexed(): List<Pair<Int, T>> = mapIndexed { i, v -> i to v }
}
