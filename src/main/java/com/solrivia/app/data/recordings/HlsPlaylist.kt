/*
 * Parses HLS playlist text into one object that holds variants, renditions, media segments and the
 * init map, and answers which variant can play with muxed audio. `parse` reads the text once, line
 * by line: tag lines set pending state (variant attributes, duration, byte range, gap flag,
 * current map), and the next URI line uses up that state. A URI becomes a Variant when an
 * EXT-X-STREAM-INF is pending, otherwise a Segment numbered from the media sequence. Relative URIs
 * are resolved against the playlist URL with OkHttp.
 */
package com.solrivia.app.data.recordings

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A parsed HLS playlist. Parsing works on tags only, never on segment file
 * extensions.
 *
 * Handles EXTINF, EXT-X-BYTERANGE, EXT-X-MAP, EXT-X-GAP, EXT-X-MEDIA-SEQUENCE,
 * EXT-X-TARGETDURATION, EXT-X-KEY and ENDLIST; master playlists with
 * EXT-X-MEDIA renditions.
 */
class HlsPlaylist(
    val variants: List<Variant>,
    val renditions: List<Rendition>,
    val segments: List<Segment>,
    val initSegment: Part?,
    val targetDurationMs: Long,
    val endList: Boolean,
) {
    /**
     * audioGroup is matched against Rendition.groupId of AUDIO renditions in needsExternalAudio.
     */
    class Variant(val url: String, val bandwidth: Long, val audioGroup: String? = null, val resolution: String? = null)
    class Rendition(val type: String, val groupId: String, val uri: String?)
    open class Part(val url: String, val rangeStart: Long? = null, val rangeLength: Long? = null) {
        /**
         * Both values must be present; `parse` always sets rangeStart whenever it sets
         * rangeLength, so parsed segments have both or neither.
         */
        val isRange get() = rangeStart != null && rangeLength != null
        /** Identity of this part: the URL, plus the byte range when ranged. */
        val key get() = if (isRange) "$url@$rangeStart+$rangeLength" else url
    }
    /**
     * sequence comes from the running media sequence; map is the EXT-X-MAP in force when the URI
     * line was read; gap marks a preceding EXT-X-GAP.
     */
    class Segment(url: String, val sequence: Long, val durationMs: Long,
                  rangeStart: Long? = null, rangeLength: Long? = null,
                  val map: Part? = null, val gap: Boolean = false) : Part(url, rangeStart, rangeLength)

    /** A master playlist points at variants and has no media segments of its own. */
    val isMaster get() = variants.isNotEmpty() && segments.isEmpty()

    /** True when the variant's audio lives in a demuxed AUDIO rendition. */
    fun needsExternalAudio(v: Variant): Boolean {
        /**
         * A variant with no AUDIO group attribute is treated as carrying its own audio.
         */
        val group = v.audioGroup ?: return false
        /**
         * TYPE is compared case-insensitively, GROUP-ID exactly.
         */
        val audios = renditions.filter { it.type.equals("AUDIO", true) && it.groupId == group }
        /**
         * External audio is needed only when the group has at least one rendition and every one
         * has a URI; a group containing a URI-less rendition, or a group with no matching
         * renditions, returns false.
         */
        return audios.isNotEmpty() && audios.all { it.uri != null }
    }

    /** The highest-bandwidth variant playable without external audio. */
    fun bestSelfContainedVariant(): Variant? =
        variants.filter { !needsExternalAudio(it) }.maxByOrNull { it.bandwidth }

    /**
     * bestSelfContainedVariant returns null when there are no variants or all need external audio,
     * and on equal bandwidth keeps the earlier one.
     */
    companion object {
        /**
         * Parse [text] fetched from [playlistUrl]. [allowEncrypted] permits
         * EXT-X-KEY tags whose METHOD is other than NONE.
         */
        @Throws(IOException::class)
        fun parse(text: String, playlistUrl: String, allowEncrypted: Boolean = false): HlsPlaylist {
            // Null for a non-HTTP(S) URL, in which case resolve returns the URI text unchanged;
            // the same happens when OkHttp can't resolve a reference.
            val base = playlistUrl.toHttpUrlOrNull()
            fun resolve(s: String): String = base?.resolve(s)?.toString() ?: s

            val variants = mutableListOf<Variant>()
            val renditions = mutableListOf<Rendition>()
            val segments = mutableListOf<Segment>()
            var targetDurationMs = 0L
            var mediaSequence = 0L
            var endList = false

            // Bandwidth, audio group and resolution from the last EXT-X-STREAM-INF, held until the
            // next URI line.
            var pendingVariant: Triple<Long, String?, String?>? = null
            var pendingDurationMs: Long? = null
            var pendingRangeLength: Long? = null
            var pendingRangeOffset: Long? = null
            var pendingGap = false
            // Example: "BYTERANGE:1000@0" then "BYTERANGE:500" gives the second segment start
            // 1000, and this becomes 1500.
            var nextRangeOffset = 0L // for EXT-X-BYTERANGE with implicit offset
            var currentMap: Part? = null
            // Only the first EXT-X-MAP becomes initSegment; later maps change currentMap alone.
            var initSegment: Part? = null

            for (raw in text.lines()) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                when {
                    // Applies only to the next segment; cleared after it is added.
                    line.startsWith("#EXT-X-GAP") -> pendingGap = true
                    // A missing or non-numeric BANDWIDTH becomes 0.
                    line.startsWith("#EXT-X-STREAM-INF:") -> pendingVariant = Triple(
                            attr(line, "BANDWIDTH")?.toLongOrNull() ?: 0L,
                            attr(line, "AUDIO"), attr(line, "RESOLUTION"))
                    line.startsWith("#EXT-X-MEDIA:") -> {
                        // A rendition without TYPE or GROUP-ID is skipped; `continue` moves to the
                        // next line.
                        val type = attr(line, "TYPE") ?: continue
                        val group = attr(line, "GROUP-ID") ?: continue
                        renditions += Rendition(type, group, attr(line, "URI")?.let(::resolve))
                    }
                    // Example: "#EXTINF:6.5,title" gives 6500 ms; an unparseable duration gives 0.
                    line.startsWith("#EXTINF:") ->
                        pendingDurationMs = line.removePrefix("#EXTINF:")
                            .substringBefore(',').trim().toDoubleOrNull()?.times(1000)?.toLong() ?: 0L
                    line.startsWith("#EXT-X-BYTERANGE:") -> {
                        val (len, off) = parseRange(line.substringAfter(':').trim())
                            ?: throw IOException("malformed EXT-X-BYTERANGE")
                        pendingRangeLength = len; pendingRangeOffset = off
                    }
                    // Numbers the next segment; each later segment gets one more.
                    line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                        mediaSequence = line.substringAfter(':').trim().toLongOrNull() ?: 0L
                    line.startsWith("#EXT-X-TARGETDURATION:") ->
                        targetDurationMs = line.substringAfter(':').trim().toDoubleOrNull()
                            ?.times(1000)?.toLong() ?: 0L
                    line.startsWith("#EXT-X-MAP:") -> {
                        val uri = attr(line, "URI") ?: throw IOException("EXT-X-MAP without URI")
                        val range = attr(line, "BYTERANGE")?.let {
                            parseRange(it) ?: throw IOException("malformed EXT-X-MAP BYTERANGE")
                        }
                        // A BYTERANGE without an offset starts at 0 here; unlike segments, maps do
                        // not continue from a previous range.
                        currentMap = if (range == null) Part(resolve(uri))
                                     else Part(resolve(uri), range.second ?: 0L, range.first)
                        if (initSegment == null) initSegment = currentMap
                    }
                    line.startsWith("#EXT-X-ENDLIST") -> endList = true
                    line.startsWith("#EXT-X-KEY:") -> {
                        // Unless encryption is allowed, only a NONE or absent method is accepted.
                        val method = attr(line, "METHOD")
                        // A KEY with no METHOD attribute passes.
                        if (!allowEncrypted && method != null && !method.equals("NONE", true)) {
                            throw IOException("Encrypted HLS streams can't be recorded")
                        }
                    }
                    line.startsWith("#") -> { /* ignore other tags */ }
                    else -> {
                        // A URI line becomes a variant if a STREAM-INF is pending, otherwise a
                        // segment.
                        pendingVariant?.let { (bw, group, res) ->
                            variants += Variant(resolve(line), bw, group, res)
                            pendingVariant = null
                        } ?: run {
                            val length = pendingRangeLength
                            // An explicit offset wins; otherwise the range continues where the
                            // previous ranged segment ended. The offset is null only when there is
                            // no length.
                            val offset = if (length != null) {
                                pendingRangeOffset ?: nextRangeOffset
                            } else null
                            if (length != null) nextRangeOffset = offset!! + length
                            // Post-increment: this segment takes the current number.
                            segments += Segment(resolve(line), mediaSequence++,
                                durationMs = pendingDurationMs ?: 0L,
                                rangeStart = offset, rangeLength = length,
                                map = currentMap, gap = pendingGap)
                            // Pending values are reset so they cannot leak into the next segment;
                            // currentMap persists.
                            pendingGap = false; pendingDurationMs = null
                            pendingRangeOffset = null; pendingRangeLength = null
                        }
                    }
                }
            }
            // A playlist that yields both variants and segments is not reported as master.
            return HlsPlaylist(variants, renditions, segments, initSegment, targetDurationMs, endList)
        }

        /** "len[@offset]" -> (len, offset), or null when malformed. */
        private fun parseRange(s: String): Pair<Long, Long?>? {
            // Example: "1024@2048" gives (1024, 2048), "1024" gives (1024, null), and a negative
            // or non-numeric part gives null.
            val len = s.substringBefore('@').trim().toLongOrNull() ?: return null
            val off = if ('@' in s) {
                s.substringAfter('@').trim().toLongOrNull() ?: return null
            } else null
            return if (len < 0 || (off != null && off < 0)) null else len to off
        }

        /** Attribute value extraction from a tag line, or null when absent. */
        private fun attr(line: String, key: String): String? {
            // Tag-level: `KEY=value` or `KEY="value"`, separated by commas.
            val tag = line.substringAfter(':')
            // The key must sit at the start or after a comma, so it does not match inside another
            // key. A quoted value may contain commas. Example: for key URI in
            // `TYPE=AUDIO,GROUP-ID="aud",URI="a.m3u8"`, the result is a.m3u8.
            val m = Regex("""(?:^|,)$key=(?:"([^"]*)"|([^,]*))""").find(tag) ?: return null
            // Group 1 is the quoted form and group 2 the bare form.
            return m.groups[1]?.value ?: m.groups[2]?.value
        }
    }
}
