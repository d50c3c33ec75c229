/*
 * Wraps an HLS playlist parser factory so that each parser it creates first runs the delegate's
 * parser. The parsed playlist then passes through LiveCaptionSources.withDefaultCaptions with the
 * configured formats. Both creation paths, the plain one and the one given a multivariant
 * playlist, use the same wrap step. What the helper changes is left to it.
 */
package com.solrivia.app.playback.engine

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistParserFactory
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory
import androidx.media3.exoplayer.upstream.ParsingLoadable

/** Wraps the delegate's playlist parsers so parsed playlists carry the default caption formats. */
@OptIn(UnstableApi::class)
class CaptionPlaylistParserFactory(
    private val delegate: HlsPlaylistParserFactory = DefaultHlsPlaylistParserFactory(),
    private val formats: List<Format> = LiveCaptionSources.DEFAULT_FORMATS
) : HlsPlaylistParserFactory {

    override fun createPlaylistParser(): ParsingLoadable.Parser<HlsPlaylist> =
        wrap(delegate.createPlaylistParser())

    override fun createPlaylistParser(
        multivariantPlaylist: HlsMultivariantPlaylist,
        previousMediaPlaylist: HlsMediaPlaylist?
    ): ParsingLoadable.Parser<HlsPlaylist> =
        wrap(delegate.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist))

    /**
     * Each parse call runs the delegate parser on the given stream and then the helper, and
     * exceptions from either one propagate to the loader.
     */
    private fun wrap(parser: ParsingLoadable.Parser<HlsPlaylist>) =
        ParsingLoadable.Parser<HlsPlaylist> { uri, stream ->
            LiveCaptionSources.withDefaultCaptions(parser.parse(uri, stream), formats)
        }
}
