/*
 * Builds media sources for the live player so that closed captions carried inside the stream can
 * be exposed even when the source does not declare them. createMediaSource infers the content type
 * of the item and sends HLS through an HLS source with caption-named extractor and playlist-parser
 * factories, and everything else through the default factory with extractors from
 * extractorsFactory. The three caption formats in DEFAULT_FORMATS are shared by the TS extractors
 * and by withDefaultCaptions. withDefaultCaptions returns a copy of a multivariant playlist with
 * these formats as its muxed captions, but only when it declares none and may carry video.
 */
package com.solrivia.app.playback.engine

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.CodecSpecificDataUtil
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory

/**
 * Caption-capable media-source selection for the live player.
 */
object LiveCaptionSources {
    /**
     * The accessibility channel selects which CEA-608 channel the track decodes: 1 here, 3 below.
     */
    val CEA608_CC1: Format =
        Format.Builder()
            .setId("livecc:608:1")
            .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
            .setAccessibilityChannel(1)
            .build()

    val CEA608_CC3: Format =
        Format.Builder()
            .setId("livecc:608:3")
            .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
            .setAccessibilityChannel(3)
            .build()

    /**
     * Unlike the 608 formats, the 708 format carries initialization data built by the media3
     * utility.
     */
    val CEA708_SERVICE1: Format =
        Format.Builder()
            .setId("livecc:708:1")
            .setSampleMimeType(MimeTypes.APPLICATION_CEA708)
            .setAccessibilityChannel(1)
            .setInitializationData(CodecSpecificDataUtil.buildCea708InitializationData(false))
            .build()

    /**
     * Serves as both the TS subtitle formats and the default argument of withDefaultCaptions.
     */
    val DEFAULT_FORMATS: List<Format> =
        listOf(
            CEA608_CC1,
            CEA608_CC3,
            CEA708_SERVICE1,
        )

    /** Extractors that expose the default caption formats from TS streams. */
    fun extractorsFactory(): DefaultExtractorsFactory =
        DefaultExtractorsFactory().setTsSubtitleFormats(DEFAULT_FORMATS)

    /** Whether the source uri names an HLS playlist. */
    fun isHls(
        uri: Uri,
        mimeType: String?,
    ): Boolean =
        Util.inferContentTypeForUriAndMimeType(uri, mimeType) ==
            C.CONTENT_TYPE_HLS

    // HLS goes through the caption-aware HLS factory; everything else through
    // the default factory with caption extractors.
    fun createMediaSource(
        dataSourceFactory: DataSource.Factory,
        loadErrorPolicy: LoadErrorHandlingPolicy,
        item: MediaItem,
    ): MediaSource {
        // Throws IllegalStateException when the item has no local configuration, so an item with
        // no URI cannot be built.
        val localConfiguration = checkNotNull(item.localConfiguration)
        val uri = localConfiguration.uri
        // Inference uses the MIME type when one is given and otherwise the URI, so a URI ending in
        // .m3u8 with a null MIME type counts as HLS.
        return if (isHls(uri, localConfiguration.mimeType)) {
            HlsMediaSource.Factory(dataSourceFactory)
                .setExtractorFactory(CaptionHlsExtractorFactory())
                .setPlaylistParserFactory(CaptionPlaylistParserFactory())
                .setSubtitleParserFactory(DefaultSubtitleParserFactory())
                .setLoadErrorHandlingPolicy(loadErrorPolicy)
                .createMediaSource(item)
        } else {
            // Non-HLS sources, such as a plain TS stream, get caption formats through the TS
            // extractors instead of through the playlist.
            DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory())
                .setLoadErrorHandlingPolicy(loadErrorPolicy)
                .createMediaSource(item)
        }
    }

    fun withDefaultCaptions(
        playlist: HlsPlaylist,
        formats: List<Format> = DEFAULT_FORMATS,
    ): HlsPlaylist {
        // Only a multivariant playlist has muxed caption formats, so any other playlist is
        // returned as is.
        if (playlist !is HlsMultivariantPlaylist) return playlist
        // Captions the playlist already declares are kept. A playlist whose variants all list only
        // audio codecs, such as mp4a.40.2, with no width, fails mayCarryVideo and is returned
        // unchanged.
        if (
            !playlist.muxedCaptionFormats.isNullOrEmpty() ||
            !mayCarryVideo(playlist)
        ) {
            return playlist
        }
        // Every field is copied in constructor order, and only the muxed caption formats are
        // replaced by the given formats.
        return HlsMultivariantPlaylist(
            playlist.baseUri,
            playlist.tags,
            playlist.variants,
            playlist.videos,
            playlist.audios,
            playlist.subtitles,
            playlist.closedCaptions,
            playlist.muxedAudioFormat,
            formats,
            playlist.hasIndependentSegments,
            playlist.variableDefinitions,
            playlist.sessionKeyDrmInitData,
        )
    }
}

/**
 * Whether the playlist may carry video: it has no variants, or some variant
 * has a width, unknown codecs, or a video codec.
 */
fun mayCarryVideo(playlist: HlsMultivariantPlaylist): Boolean =
    playlist.variants.isEmpty() ||
        playlist.variants.any { variant ->
            variant.format.width > 0 ||
                variant.format.codecs.isNullOrEmpty() ||
                Util.getCodecsOfType(
                    variant.format.codecs,
                    C.TRACK_TYPE_VIDEO,
                ) != null
        }
