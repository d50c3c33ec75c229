/*
 * Builds Emby playback requests, ranks a server's media sources into playback routes, and rebuilds
 * server-returned stream addresses into authenticated URLs on the configured server. request()
 * sends a device profile capped at the chosen quality's bitrate. candidates() and select() turn
 * the returned sources into ordered EmbySelection routes. streamUrl() checks a route's address
 * against the server origin and the item's path, then replaces the client-owned query parameters.
 * The forceTranscode flag removes direct routes in both request() and candidates(), and the only
 * shared state is the fixed direct-play table and the extension set derived from it.
 */
package com.solrivia.app.data.emby

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object EmbyPlayback {
    /**
     * A single Video profile; it feeds the request's direct-play list and also defines which
     * stream.<ext> names streamUrl accepts.
     */
    private val directPlay: List<EmbyDirectPlayProfile> = listOf(
        EmbyDirectPlayProfile(
            "Video",
            "",
            "",
            "aac,mp3,mp2,ac3,eac3,truehd,mlp,dts,dca,flac,alac,opus," +
                "vorbis,wmav2,wmapro," +
                "pcm_s16le,pcm_s24le,pcm_s16be,pcm_s24be,pcm_bluray,pcm_dvd",
        ),
    )

    /** Container extensions accepted for progressive stream paths. */
    private val streamExtensions: Set<String> = (directPlay
        .flatMap { it.container.split(',') }
        .map { it.trim().lowercase() }
        .toSet()) + ""

    /** Builds the PlaybackInfo request carrying this client's device profile. */
    fun request(
        userId: String,
        startMs: Long,
        quality: EmbyQuality,
        forceTranscode: Boolean = false,
    ): PlaybackInfoRequest {
        // Emby ticks are 100 ns, so one millisecond is 10,000 ticks.
        val startTicks: Long = startMs.coerceAtLeast(0L) * 10_000L
        // The same value caps both the device profile and the request itself, so the two limits
        // cannot disagree.
        val selectedBitrate: Int = quality.bitrate
        val profile = EmbyDeviceProfile(
            name = "SolriVia Android",
            maxStreamingBitrate = selectedBitrate,
            directPlayProfiles = if (forceTranscode) emptyList() else directPlay,
            transcodingProfiles = listOf(
                EmbyTranscodingProfile("Video", "", "", "", "", "Streaming", "2", 1, 3, false, false),
            ),
            // Subtitle formats taken embedded, followed by those taken as external files.
            subtitleProfiles =
                listOf("", "", "", "", "", "", "", "", "")
                    .map { EmbySubtitleProfile(it, "Embed") } +
                    listOf("", "", "").map { EmbySubtitleProfile(it, "External") },
        )
        // Transcoding stays enabled even when forced, so the server can still offer a route. For
        // example, startMs = 1500 gives 15,000,000 ticks, and -200 is clamped to 0.
        return PlaybackInfoRequest(
            userId = userId,
            startTimeTicks = startTicks,
            autoOpenMediaSource = true,
            alwaysBurnInSubtitleWhenTranscoding = false,
            maxStreamingBitrate = selectedBitrate,
            deviceProfile = profile,
            enableDirectPlay = !forceTranscode,
            enableDirectStream = !forceTranscode,
            enableTranscoding = true,
            allowVideoStreamCopy = !forceTranscode,
            allowAudioStreamCopy = !forceTranscode,
        )
    }

    /**
     * Returns every client-playable server-authored route in preference order.
     */
    fun candidates(
        sources: List<EmbyMediaSource>,
        quality: EmbyQuality,
        forceTranscode: Boolean = false,
    ): List<EmbySelection> {
        // Only the first 64 sources are considered, in server order; that order breaks ties inside
        // each tier below.
        val planned: List<EmbyMediaSource> = sources.take(64).filter { it.id.isNotBlank() && !it.requiresOpening }
        val cap: Long = quality.bitrate.toLong()
        // Direct routes that fit the quality cap come first, then server
        // transcodes, then direct routes that exceed the cap as a fallback.
        return buildList {
            // Within the fitting tier, every direct-play route precedes every direct-stream route,
            // so a source supporting both appears twice.
            if (!forceTranscode) {
                planned
                    .filter { directPlayable(it) && fits(quality, cap, it) }
                    .forEach { add(it.asDirectPlay()) }
                planned
                    .filter { directStreamable(it) && fits(quality, cap, it) }
                    .forEach { add(it.asDirectStream()) }
            }
            // Transcode routes are added for any source with a transcoding URL, whether or not its
            // bitrate fits the cap.
            planned
                .filter { !it.transcodingUrl.isNullOrBlank() }
                .forEach { source ->
                    add(
                        EmbySelection(
                            source = source,
                            method = EmbyPlayMethod.TRANSCODE,
                            url = source.transcodingUrl!!,
                        ),
                    )
                }
            // Over-cap fallback: with an 8,000,000 cap, a 20,000,000 direct-playable source that
            // also has a transcoding URL yields the transcode route first, then direct play.
            if (!forceTranscode) {
                planned
                    .filter { directPlayable(it) && !fits(quality, cap, it) }
                    .forEach { add(it.asDirectPlay()) }
                planned
                    .filter { directStreamable(it) && !fits(quality, cap, it) }
                    .forEach { add(it.asDirectStream()) }
            }
        }
    }

    /**
     * An unknown bitrate fits only ORIGINAL quality; a zero or negative bitrate never fits. With a
     * 4,000,000 cap, 3,500,000 fits and 4,000,001 falls to the fallback tier.
     */
    private fun fits(quality: EmbyQuality, cap: Long, s: EmbyMediaSource): Boolean =
        (quality == EmbyQuality.ORIGINAL && s.bitrate == null) ||
            (s.bitrate != null && s.bitrate in 1L..cap)

    private fun directPlayable(source: EmbyMediaSource): Boolean =
        source.supportsDirectPlay

    /**
     * Requiring a non-blank URL here is what lets asDirectStream dereference it.
     */
    private fun directStreamable(source: EmbyMediaSource): Boolean =
        source.supportsDirectStream && !source.directStreamUrl.isNullOrBlank()

    /**
     * Direct play keeps the source but takes no address from it, unlike asDirectStream.
     */
    private fun EmbyMediaSource.asDirectPlay(): EmbySelection =
        EmbySelection(this, EmbyPlayMethod.DIRECT_PLAY, url = "")

    /**
     * Only reached after directStreamable has confirmed the URL is non-blank.
     */
    private fun EmbyMediaSource.asDirectStream(): EmbySelection =
        EmbySelection(this, EmbyPlayMethod.DIRECT_STREAM, directStreamUrl!!)

    /**
     * Returns null when no route exists, for example with no sources, or when forced and no source
     * has a transcoding URL.
     */
    fun select(
        sources: List<EmbyMediaSource>,
        quality: EmbyQuality,
        forceTranscode: Boolean = false,
    ): EmbySelection? = candidates(sources, quality, forceTranscode).firstOrNull()

    /** True for an http(s) URL whose path ends with the adaptive suffix. */
    fun usesAdaptiveAccess(url: String): Boolean {
        // An unparsable URL yields false instead of throwing.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase()
        // A relative URL has a null scheme and is rejected here.
        if (scheme != "http" && scheme != "https") return false
        // The check is on the raw path, so percent-escapes are not decoded before the
        // case-insensitive suffix test.
        return (uri.rawPath ?: "").lowercase().endsWith("")
    }

    /**
     * Returning Nothing lets this serve as an elvis fallback and as a getOrElse result.
     */
    private fun streamError(): Nothing = throw IllegalStateException("Emby returned an unsupported stream address.")

    /**
     * Rebuilds an Emby-returned stream address as an authenticated URL on this
     * server. Addresses with user info, a fragment, another origin or an
     * unexpected path are rejected, and the client-owned query parameters are
     * replaced.
     */
    fun streamUrl(
        raw: String,
        serverUrl: String,
        token: String,
        itemId: String,
        sourceId: String,
        playSessionId: String,
        deviceId: String,
        hls: Boolean,
    ): String {
        // Cheap checks run before parsing: a 16,384-character cap, no backslashes and no
        // protocol-relative addresses.
        if (raw.isEmpty() || raw.length > 16_384 || raw.contains('\\') || raw.startsWith("//")) {
            streamError()
        }
        val uri = runCatching { URI(raw) }.getOrNull() ?: streamError()
        if (uri.rawUserInfo != null || uri.rawFragment != null) streamError()
        val source = runCatching { URI(serverUrl.trimEnd(*charArrayOf())) }.getOrNull() ?: streamError()
        // Relative addresses skip the origin check and are treated as paths on this server;
        // absolute ones must match scheme, host and effective port.
        if (uri.scheme != null || uri.rawAuthority != null) {
            if (!sameOrigin(uri, source)) streamError()
        }

        val path = uri.rawPath ?: ""
        val lowerPath = path.lowercase()
        // This screen runs on the raw, still-encoded path, before the segments are decoded.
        if (lowerPath.contains("") || lowerPath.contains("")) {
            streamError()
        }

        // Plus signs are handled before URLDecoder, which would otherwise turn them into spaces;
        // malformed escapes abort.
        fun decodePath(value: String): String =
            runCatching { URLDecoder.decode(value.replace("+", ""), "UTF-8") }
                .getOrElse {
                    streamError()
                }
        // Empty pieces are dropped, so repeated separators collapse before decoding.
        var segments: List<String> =
            path
                .split(
                    *charArrayOf(),
                ).filter { it.isNotEmpty() }
                .map(::decodePath)
        // Drop the server's own base path when the address repeats it.
        val base = (source.rawPath ?: "").split(*charArrayOf()).filter { it.isNotEmpty() }
        // Raw server segments are compared case-sensitively against decoded ones. For example,
        // base /media and /media/emby/Videos/42/stream.mkv become [Videos, 42, stream.mkv] after
        // this step and the emby step.
        if (base.isNotEmpty() && segments.size >= base.size && segments.subList(0, base.size) == base) {
            segments = segments.drop(base.size)
        }

        // Accept paths with or without the "emby" prefix.
        if (segments.firstOrNull()?.lowercase() == "emby") {
            segments = segments.drop(1)
        }
        // Dot segments are checked after decoding, so an encoded ".." is caught too; itemId must
        // match exactly.
        if (
            segments.size != 3 ||
            segments[0].lowercase() != "videos" ||
            segments[1] != itemId ||
            segments.any { it == ".." || it == "." }
        ) {
            streamError()
        }
        // The lowercased name is what the rebuilt URL uses.
        val play = segments[2].lowercase()
        val knownBase = play.lowercase() in setOf("master.m3u8", "main.m3u8", "stream.m3u8")
        // HLS requires a known playlist name. Otherwise a playlist, bare "stream", or stream.<ext>
        // with ext in streamExtensions passes, so stream.mkv needs mkv in the container list.
        if (hls) {
            if (!knownBase) streamError()
        } else if (
            !knownBase &&
            play.lowercase() != "stream" &&
            (!play.lowercase().startsWith("stream.") || !streamExtensions.contains(play.lowercase().removePrefix("stream.")))
        ) {
            streamError()
        }

        // Unlike decodePath, this lets URLDecoder turn + into a space.
        fun decodeQuery(value: String): String =
            runCatching { URLDecoder.decode(value, "UTF-8") }
                .getOrElse {
                    streamError()
                }

        // Splits each part at its first '='; a part without '=' becomes a key with no value.
        fun queryParts(rawQuery: String?): List<Pair<String, String>> =
            (rawQuery ?: "").split(*charArrayOf()).filter { it.isNotEmpty() }.map { part ->
                val key = decodeQuery(part.substringBefore('='))
                val value = if (part.contains('=')) decodeQuery(part.substringAfter('=')) else ""
                key to value
            }

        val query = queryParts(uri.rawQuery)
        // Limits apply to decoded lengths: 100 parameters, 128-character keys and 2,048-character
        // values.
        if (query.size > 100) streamError()
        query.forEach { (key, value) ->
            if (key.length > 128 || value.length > 2_048) streamError()
        }
        // Keys differing only by case, such as a=1&A=2, are rejected.
        if (query.mapTo(HashSet()) { (key, _) -> key.lowercase() }.size != query.size) {
            streamError()
        }
        // Matching is against lowercased keys, so any casing of these is stripped and then
        // re-added by the client.
        val ownedParams =
            setOf(
                "api_key",
                "x-emby-token",
                "playsessionid",
                "mediasourceid",
                "deviceid",
                "starttimeticks",
                "copytimestamps",
            )
        // Parameters are kept in their original order and re-encoded; the client values follow
        // them.
        val preserved =
            query
                .filterNot { (key, _) -> key.lowercase() in ownedParams }
                .map { (key, value) -> "${enc(key)}=${enc(value)}" }
        val verified =
            buildList {
                add("api_key=${enc(token)}")
                add("PlaySessionId=${enc(playSessionId)}")
                add("MediaSourceId=${enc(sourceId)}")
                add("DeviceId=${enc(deviceId)}")
                // Playback start and timestamp handling are pinned only for playlist paths.
                if (knownBase) {
                    add("StartTimeTicks=0")
                    add("CopyTimestamps=false")
                }
            }
        // The result is always rebuilt on serverUrl under /emby/Videos, whatever origin or base
        // path the raw address carried.
        return "${serverUrl.trimEnd(*charArrayOf())}/emby/Videos/${enc(itemId)}/$play?${(preserved + verified).joinToString("&")}"
    }

    private fun port(uri: URI): Int =
        when {
            uri.port != -1 -> uri.port
            uri.scheme?.lowercase() == "https" -> 443
            else -> 80
        }

    /**
     * A candidate without a host never matches; scheme and host are compared case-insensitively.
     */
    private fun sameOrigin(
        candidate: URI,
        expected: URI,
    ): Boolean =
        candidate.scheme?.lowercase() == expected.scheme?.lowercase() &&
            candidate.host?.lowercase() == expected.host?.lowercase() &&
            candidate.host != null &&
            port(candidate) == port(expected)

    /**
     * URLEncoder produces form encoding; mapping + to %20 gives spaces as %20, while a literal +
     * stays %2B.
     */
    private fun enc(value: String): String =
        URLEncoder
            .encode(value, "UTF-8")
            .replace("+", "%20")
}
