package com.solrivia.app.data.emby

import android.net.Uri
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.EmbyAccount
import java.util.Locale

class EmbyClient(private val accounts: AccountsStore) {

    // ---- Browsing -------------------------------------------------------------

    /**
     * Next Up: the next unwatched episode per show the user is partway through.
     */
    suspend fun nextUp(limit: Int): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) {
            val res: EmbyQueryResult = api.getNextUp(
                userId = acc.userId,
                limit = limit,
                fields = "PrimaryImageAspectRatio,BackdropImageTags",
                token = token(acc),
            )
            res.items
        }
    }

    suspend fun episodes(seriesId: String): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) {
            val res = api.getEpisodes(
                seriesId = seriesId,
                userId = acc.userId,
                fields = "PrimaryImageAspectRatio,BackdropImageTags,Overview",
                token = token(acc),
            )
            res.items
        }
    }

    /** A single fully populated item. */
    suspend fun item(itemId: String): EmbyItem {
        val acc = requireAccount()
        return guarded(acc) {
            api.getItem(
                userId = acc.userId,
                itemId = itemId,
                fields = "PrimaryImageAspectRatio,BackdropImageTags,Overview,People,Genres,CommunityRating,ProductionYear,OfficialRating,MediaSources",
                token = token(acc),
            )
        }
    }

    /** The local trailers stored with a title. */
    suspend fun localTrailers(itemId: String): List<EmbyItem> {
        val acc = requireAccount()
        return guarded(acc) { api.getLocalTrailers(itemId, userId = acc.userId, token = token(acc)) }
    }

    // ---- Media URLs -----------------------------------------------------------

    fun imageUrl(acc: EmbyAccount, item: EmbyItem, maxWidth: Int = 400): String? {
        // Without a Primary tag there is no image to ask for. The tag is passed so each image
        // version gets its own URL.
        val tag = item.imageTags["Primary"] ?: return null
        return "${acc.serverUrl}/emby/Items/${item.id}/Images/Primary" +
            "?maxWidth=$maxWidth&tag=$tag&quality=90&api_key=${acc.accessToken}"
    }

    /** The raw file, untouched (static stream). */
    fun streamUrl(acc: EmbyAccount, itemId: String): String =
        "${acc.serverUrl}/emby/Videos/$itemId/stream?static=true&api_key=${acc.accessToken}"

    // ---- Playback -------------------------------------------------------------

    /**
     * Ask Emby to describe how it will deliver [itemId], start a session and return
     * the URL to hand to the player.
     *
     * [quality] is the cap the viewer chose in the player; [EmbyQuality.ORIGINAL] by default.
     */
    suspend fun startPlayback(
        itemId: String,
        startPositionMs: Long,
        quality: EmbyQuality = EmbyQuality.ORIGINAL,
    ): EmbySession {
        val acc = requireAccount()
        val request = EmbyPlayback.request(acc.userId, startPositionMs, quality)
        val response: PlaybackInfoResponse = guarded(acc) {
            api.startPlaybackInfo(
                itemId = itemId,
                userId = acc.userId,
                token = token(acc),
                body = request,
            )
        }

        // Releases the session the server just opened, then fails with the given reason.
        val releaseAndFail: suspend (String) -> Nothing = { reason ->
            runCatching {
                // A failed stop report is swallowed so the server's reason, not a network error,
                // is what gets thrown.
                api.reportStopped(
                    itemId = itemId,
                    playSessionId = response.playSessionId,
                    positionMs = startPositionMs,
                    token = token(acc),
                )
            }
            throw IllegalStateException(reason)
        }

        // The server can refuse a title outright; fail with its reason.
        if (response.errorCode != null || response.mediaSources.isEmpty()) {
            // When the server sends an error code and no sources, the error code is reported.
            val reason = if (response.errorCode != null) "Server refused playback: ${response.errorCode}"
                         else "Server returned no media sources"
            // releaseAndFail returns Nothing, so everything below runs only with no error code and
            // at least one media source.
            releaseAndFail(reason)
        }

        // Read once, outside the loop. Every transcoding candidate is built with the same device
        // id.
        val deviceId = accounts.deviceId()
        // Work down the candidates. One whose stream URL cannot be built is skipped,
        // keeping its error for the final message.
        var selection: EmbySelection? = null
        var targetUrl: String? = null
        var lastProblem: String? = null
        // The first candidate that yields a URL wins, so the order from candidates decides the
        // method. It is never re-sorted here.
        for (sel in EmbyPlayback.candidates(response.mediaSources, quality)) {
            // Direct play reuses the static stream and adds the session and chosen source, so the
            // request is tied to this session.
            val url = if (sel.method == EmbyPlayMethod.DIRECT_PLAY) {
                "${streamUrl(acc, itemId)}&PlaySessionId=${response.playSessionId}&MediaSourceId=${sel.source.id}"
            } else {
                try {
                    EmbyPlayback.streamUrl(
                        transcodingUrl = sel.url,
                        serverUrl = acc.serverUrl,
                        token = acc.accessToken,
                        itemId = itemId,
                        mediaSourceId = sel.source.id,
                        playSessionId = response.playSessionId,
                        deviceId = deviceId,
                        transcoding = sel.method == EmbyPlayMethod.TRANSCODE,
                    )
                } catch (e: IllegalStateException) {
                    // Only the most recent failure survives. If several candidates fail, the final
                    // message names the last one tried.
                    lastProblem = e.message
                    continue
                }
            }
            selection = sel
            targetUrl = url
            break
        }
        val chosen = selection
        // Both are checked so the compiler can treat them as non-null after releaseAndFail. On
        // success they are always set together.
        if (chosen == null || targetUrl == null) {
            val reason = lastProblem
                ?: "Emby returned no compatible stream for this title. " +
                   "The server offered neither the file nor a conversion this player can use."
            releaseAndFail(reason)
        }

        val source = chosen.source
        // Emby's external subtitle URLs carry our own token, so they play directly.
        val subtitles = source.mediaStreams
            .filter { it.type.equals("Subtitle", ignoreCase = true) && it.isExternal }
            .mapNotNull { embySubtitle(acc, itemId, source.id, it) }
        // When transcoding, embedded subtitles in a usable format are offered once per stream index.
        val embedded = when (chosen.method) {
            EmbyPlayMethod.TRANSCODE -> source.mediaStreams
                .filter { it.type.equals("Subtitle", ignoreCase = true) && !it.isExternal && it.index >= 0 }
                .filter { subtitleFormat(it.codec, embedded = true) != null }
                .distinctBy { it.index }
                .map { EmbyEmbeddedSubtitle(it.index, it.language, subtitleLabel(it)) }
            else -> emptyList()
        }
        return EmbySession(
            streamUrl = targetUrl,
            playSessionId = response.playSessionId,
            mediaSourceId = source.id,
            subtitles = subtitles,
            method = chosen.method,
            adaptive = EmbyPlayback.usesAdaptiveAccess(targetUrl),
            embeddedSubtitles = embedded,
            audioTracks = source.mediaStreams,
            itemId = itemId,
        )
    }

    /**
     * The subtitle format for [codec], or null when the player cannot use it.
     * MP4 text tracks (mov_text, tx3g) are only accepted as embedded tracks.
     */
    private fun subtitleFormat(codec: String?, embedded: Boolean): String? =
        when (codec?.lowercase(Locale.ROOT)) {
            "subrip", "srt" -> "srt"
            "webvtt", "vtt" -> "vtt"
            "ass", "ssa" -> "ass"
            "mov_text", "tx3g" -> if (embedded) "srt" else null
            else -> null
        }

    /** The display title, else the language, else a numbered fallback. */
    private fun subtitleLabel(st: EmbyMediaStream): String =
        st.displayTitle?.takeIf { it.isNotBlank() }
            ?: st.language?.takeIf { it.isNotBlank() }
            ?: "Subtitle ${st.index}"

    /**
     * An external subtitle as a track the player can load, or null when it has no
     * valid index or its format is not supported.
     */
    private fun embySubtitle(acc: EmbyAccount, itemId: String, sourceId: String, st: EmbyMediaStream): EmbySubtitle? {
        if (st.index < 0) return null
        // Passing embedded = false rejects mov_text and tx3g here. Those MP4 text tracks are
        // accepted only as embedded tracks.
        val format = subtitleFormat(st.codec, embedded = false) ?: return null
        // The trailing slash is trimmed to avoid a double slash before "/emby". The ids and token
        // are percent-encoded because they sit inside the path and query.
        val url = acc.serverUrl.trimEnd('/') + "/emby/Videos/" + Uri.encode(itemId) + "/" +
            Uri.encode(sourceId) + "/Subtitles/" + st.index + "/Stream." + format + "?api_key=" +
            Uri.encode(acc.accessToken)
        // The label falls back in order. For example, index 3 with a blank title and no language
        // becomes "Subtitle 3".
        return EmbySubtitle(url, st.language, subtitleLabel(st), format)
    }
}
