package com.solrivia.app.ui.details

import com.solrivia.app.data.emby.EmbyItem
import com.solrivia.app.data.emby.EmbyMediaStream
import com.solrivia.app.data.xtream.XtStreamInfo
import java.util.Locale

/**
 * Video and audio facets of an item. Emby media streams and Xtream
 * stream info both fold into this common struct.
 */
data class MediaInfo(
    val width: Int? = null,
    val height: Int? = null,
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val audioChannels: Int? = null,
    val audioLayout: String? = null,
    val audioLanguage: String? = null,
) {
    companion object {
        /** Uses the first media source that has streams, otherwise the item's own streams. */
        fun fromEmbyItem(item: EmbyItem): MediaInfo {
            // With no sources, or only sources without streams, the item's own streams are used.
            // These may be empty, which gives an all-null result.
            val streams = item.mediaSources
                .firstOrNull { it.mediaStreams.isNotEmpty() }
                ?.mediaStreams
                ?: item.mediaStreams
            return fromEmby(streams)
        }

        fun fromEmby(streams: List<EmbyMediaStream>): MediaInfo {
            // Picks the tallest video stream. A missing height counts as 0, and ties keep the
            // earliest stream, so with no heights the first video stream wins.
            val video = streams
                .filter { it.type.equals("Video", ignoreCase = true) }
                .maxByOrNull { it.height ?: 0 }
            // A stream flagged default wins, otherwise the first audio stream. With no audio
            // streams every audio field stays null.
            val audio = streams
                .filter { it.type.equals("Audio", ignoreCase = true) }
                .let { audios -> audios.firstOrNull { it.isDefault } ?: audios.firstOrNull() }
            // Non-positive numbers and blank strings become null, so null alone means unknown.
            return MediaInfo(
                width = video?.width?.takeIf { it > 0 },
                height = video?.height?.takeIf { it > 0 },
                videoCodec = video?.codec?.trim()?.takeIf { it.isNotEmpty() },
                audioCodec = audio?.codec?.trim()?.takeIf { it.isNotEmpty() },
                audioChannels = audio?.channels?.takeIf { it > 0 },
                audioLayout = audio?.channelLayout?.trim()?.takeIf { it.isNotEmpty() },
                audioLanguage = audio?.language?.trim()?.takeIf { it.isNotEmpty() },
            )
        }

        /**
         * A null argument leaves its fields null.
         */
        fun fromXtream(
            video: XtStreamInfo?,
            audio: XtStreamInfo?,
        ): MediaInfo = MediaInfo(
            width = video?.width?.takeIf { it > 0 },
            height = video?.height?.takeIf { it > 0 },
            videoCodec = video?.codecName?.trim()?.takeIf { it.isNotEmpty() },
            audioCodec = audio?.codecName?.trim()?.takeIf { it.isNotEmpty() },
            audioChannels = audio?.channels?.takeIf { it > 0 },
            audioLayout = audio?.channelLayout?.trim()?.takeIf { it.isNotEmpty() },
            audioLanguage = audio?.language?.takeIf { it.isNotEmpty() },
        )
    }
}

/**
 * Maps a source's [MediaInfo] to a single chip line:
 * `<resolution> · <videocodec> · <audiocodec channels> · <language>`, e.g.
 * `1080p · H.264 · Dolby Digital 5.1 · English`.
 *
 * Every non-resolution part degrades gracefully: codecs are vendor-dependent,
 * so each mapping falls back to `null` when it can't commit rather than
 * mislabeling. [titleFallback] is only consulted for the resolution part — the
 * raw filename tag ("1080p") still beats omitting quality entirely.
 */
fun mediaInfoLine(info: MediaInfo?, titleFallback: String? = null): String? {
    // Pixel dimensions win; the title tag is parsed only when neither width nor height is a
    // positive number.
    val quality = qualityFromDimensions(info?.width, info?.height)
        ?: titleFallback?.let { parseQuality(it) }
    // Codec and channels share one part, e.g. "AAC 2.0" or just "5.1"; if both are missing, the
    // part is dropped.
    val audio = listOfNotNull(
        codecLabel(info?.audioCodec),
        channelsLabel(info?.audioChannels, info?.audioLayout),
    ).joinToString(" ").ifEmpty { null }
    val parts = listOfNotNull(
        quality,
        codecLabel(info?.videoCodec),
        audio,
        languageLabel(info?.audioLanguage),
    )
    // Returns null rather than an empty string, so nothing known means no chip.
    return if (parts.isEmpty()) null else parts.joinToString(" · ")
}

/**
 * Human label for a codec. Known codecs get their marketing names; anything
 * else passes through uppercased if it looks like a clean identifier (at most
 * 12 letters or digits) and is otherwise `null`.
 */
fun codecLabel(raw: String?): String? {
    // The `return` inside `ifEmpty` exits the function, so null and whitespace-only input give
    // null.
    val c = raw?.trim()?.lowercase(Locale.ROOT).orEmpty().ifEmpty { return null }
    return when (c) {
        "avc", "avc1", "h264", "x264" -> "H.264"
        "hevc", "h265", "hvc1", "hev1", "x265" -> "H.265"
        "av1", "av01" -> "AV1"
        "vp9" -> "VP9"
        "vp8" -> "VP8"
        "mpeg4", "divx", "xvid", "msmpeg4", "msmpeg4v3" -> "MPEG-4"
        "mpeg2", "mpeg2video" -> "MPEG-2"
        "vc1", "wmv3" -> "VC-1"
        "ac3", "ac-3" -> "Dolby Digital"
        "eac3", "e-ac-3", "ec-3", "eac-3" -> "Dolby Digital Plus"
        "truehd" -> "Dolby TrueHD"
        "dts", "dca" -> "DTS"
        "dtshd", "dts-hd", "dts_hd" -> "DTS-HD"
        "aac", "aac_latm" -> "AAC"
        "mp3", "mp3float" -> "MP3"
        "mp2" -> "MP2"
        "flac" -> "FLAC"
        "opus" -> "Opus"
        "vorbis" -> "Vorbis"
        "alac" -> "ALAC"
        "wmapro", "wmav1", "wmav2" -> "WMA"
        else -> if (c.startsWith("pcm")) "PCM"
        // Pass through unknown-but-plain identifiers rather than dropping them.
        else if (c.length <= 12 && c.all { it.isLetterOrDigit() }) c.uppercase(Locale.ROOT)
        else null
    }
}

/** Channel label from the layout (`5.1`, `7.1.4`, mono/stereo -> 1.0/2.0), else from the channel count (`N ch` for unusual counts). */
fun channelsLabel(channels: Int?, layout: String? = null): String? {
    val lay = layout?.trim()?.lowercase(Locale.ROOT)
    if (!lay.isNullOrEmpty()) {
        // A recognised layout beats the channel count. An unrecognised layout falls through to the
        // count. Only a leading single-digit pattern matches, so "5.1(side)" gives "5.1" and
        // "7.1.4" is kept whole.
        when {
            lay == "mono" -> return "1.0"
            lay == "stereo" -> return "2.0"
            // "5.1", "5.1(side)", "7.1", "7.1.4" -> first three groups.
            Regex("^(\\d)\\.(\\d)(?:\\.(\\d))?").find(lay) != null ->
                return Regex("^(\\d)\\.(\\d)(?:\\.(\\d))?").find(lay)!!
                    .groupValues.drop(1).filter { it.isNotEmpty() }.joinToString(".")
        }
    }
    return when {
        // A zero or negative count is treated as unknown.
        channels == null || channels <= 0 -> null
        channels == 1 -> "1.0"
        channels == 2 -> "2.0"
        // Six and eight channels are shown as the usual surround layouts. Any other count, e.g. 3,
        // gives "3 ch".
        channels == 6 -> "5.1"
        channels == 8 -> "7.1"
        else -> "$channels ch"
    }
}

/** ISO 639-2 bibliographic (B) codes that differ from their terminology (T) codes.
 *  Unknown codes pass through as-is. */
private val bibliographicToTerminology = mapOf(
    "ger" to "deu", "fre" to "fra", "dut" to "nld", "chi" to "zho",
    "cze" to "ces", "gre" to "ell", "rum" to "ron", "per" to "fas",
    "slo" to "slk", "ice" to "isl", "arm" to "hye", "geo" to "kat",
    "mac" to "mkd", "may" to "msa", "alb" to "sqi", "baq" to "eus",
    "bur" to "mya", "wel" to "cym", "tib" to "bod", "mao" to "mri",
)

/** ISO 639-1 (2-letter) code for every 3-letter code the platform knows, via
 *  [Locale.getISOLanguages] + [Locale.isO3Language]. Built lazily, once. */
private val iso3ToIso1: Map<String, String> by lazy {
    // `isO3Language` throws when a language has no 3-letter code, so those entries are skipped
    // instead of failing the whole map.
    Locale.getISOLanguages().mapNotNull { two ->
        runCatching { Locale(two).isO3Language }.getOrNull()
            ?.takeIf { it.isNotEmpty() }?.let { it to two }
    }.toMap()
}

/** 2/3-letter ISO code -> English display name; other values with letters pass through capitalized. */
fun languageLabel(raw: String?): String? {
    val l = raw?.trim()?.ifEmpty { null } ?: return null
    // "und" is the ISO 639 code for an undetermined language, so it gets no label.
    if (l.equals("und", ignoreCase = true) || l.equals("undefined", ignoreCase = true)) return null
    return if ((l.length == 2 || l.length == 3) && l.all { it.isLetter() }) {
        // "ger" maps to "deu", then "de", then "German". An unmapped 3-letter code goes to
        // `Locale` unchanged.
        val lower = l.lowercase(Locale.ROOT)
        // Normalize whichever code arrived down to ISO 639-1 first.
        val two = if (lower.length == 2) lower
        else iso3ToIso1[bibliographicToTerminology[lower] ?: lower] ?: lower
        Locale(two).getDisplayLanguage(Locale.ENGLISH)
            // No name for it (or it came back as the raw code itself): no label.
            .takeIf { it.isNotEmpty() && !it.equals(two, true) && !it.equals(lower, true) }
    } else if (l.any { it.isLetter() }) {
        // Already a language name (some vendors) — just normalize the case.
        l.replaceFirstChar { it.titlecase(Locale.ENGLISH) }
    } else {
        // Values with no letters at all, e.g. "0", get no label.
        null
    }
}
